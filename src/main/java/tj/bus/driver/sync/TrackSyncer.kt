package tj.bus.driver.sync

import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tj.bus.driver.data.api.ApiException
import tj.bus.driver.data.api.TrackApi
import tj.bus.driver.data.db.TrackDao
import tj.bus.driver.data.db.TrackEntity
import tj.bus.driver.tracking.TrackingConfig

/**
 * Отправляет локальные треки на сервер.
 */
class TrackSyncer(
    private val dao: TrackDao,
    private val api: TrackApi,
    private val batchSize: Int = TrackingConfig.UPLOAD_BATCH_SIZE,
    private val now: () -> Long = System::currentTimeMillis,
) {
    enum class Outcome { DONE, RETRY, AUTH }

    companion object {
        /**
         * Единый синхронизатор на процесс: прогоны ставятся в очередь, а не
         * отбрасываются.
         */
        private val lock = Mutex()

        // Как долго держим уже выгруженные треки.
        const val KEEP_SYNCED_MS = 7L * 24 * 3600 * 1000
    }

    suspend fun run(): Outcome = lock.withLock {
        var outcome = Outcome.DONE
        for (track in dao.tracksToSync()) {
            try {
                syncTrack(track)
            } catch (e: ApiException) {
                // Stops at once, also skipping the cleanup.
                if (e.code == 401) return Outcome.AUTH
                // 404 при известном serverId: сервер потерял трек - забываем
                // serverId и шлём точки повторно. Если трек завершён локально,
                // выгружать нечего: удаляем.
                if (e.code == 404) {
                    // Re-read from the DB, since syncTrack may have just saved a serverId that the
                    // `track` snapshot lacks; no serverId means startTrack itself got the 404,
                    // which is recorded as an error.
                    val current = dao.track(track.id)
                    if (current?.serverId != null) {
                        if (handleMissingTrack(track.id)) outcome = Outcome.RETRY
                        continue
                    }
                }
                // Without an HTTP code (code <= 0), the first 80 characters of the body are stored
                // instead.
                val message = if (e.code > 0) "HTTP ${e.code}" else e.body.take(80)
                dao.setError(track.id, message)
                outcome = Outcome.RETRY
            } catch (e: IOException) {
                // A network failure aborts the whole run, skipping the remaining tracks and the
                // cleanup of old tracks.
                return Outcome.RETRY
            }
        }
        // Старые выгруженные треки чистим.
        dao.deleteSyncedBefore(now() - KEEP_SYNCED_MS)
        return outcome
    }

    /** Лечит трек, у которого сервер потерял запись. @return стоит ли повторить. */
    private suspend fun handleMissingTrack(trackId: Long): Boolean {
        val track = dao.track(trackId) ?: return false
        if (track.finishedAt != null) {
            // Локально завершён, а на сервере его нет - выгружать нечего.
            dao.deleteTrack(trackId)
            return false
        }
        dao.clearServerId(trackId)
        dao.markAllUnsent(trackId)
        return true
    }

    private suspend fun syncTrack(track: TrackEntity) {
        // Завершённый трек без serverId и без единой точки выгружать нечего - удаляем.
        if (track.finishedAt != null && track.serverId == null && dao.pointCount(track.id) == 0) {
            dao.deleteTrack(track.id)
            return
        }

        // Трек без serverId сначала заводим на сервере.
        val serverId = track.serverId ?: api.startTrack(track).also { dao.setServerId(track.id, it) }

        while (true) {
            val batch = dao.unsentPoints(track.id, batchSize)
            if (batch.isEmpty()) break
            api.sendPoints(serverId, batch)
            // Marked only after a successful send: if sendPoints throws, the batch stays unsent
            // and goes out again on the next run.
            dao.markSent(batch.map { it.id })
            // Неполная пачка - неотправленных точек больше нет.
            if (batch.size < batchSize) break
        }

        // Финиш шлём только когда вся история уже на сервере.
        val fresh = dao.track(track.id) ?: return
        val finishedAt = fresh.finishedAt ?: return
        if (dao.unsentCount(track.id) != 0) return

        api.finishTrack(serverId, finishedAt)
        dao.setFinishSynced(track.id)
    }
}
