/*
 * Schedules SyncWorker runs that wait until the device has a connected network. kickNow queues one
 * immediate run under one unique name, and schedulePeriodic keeps a 15-minute repeating run under
 * another. Each run builds a TrackSyncer from the app container and turns its Outcome into a
 * WorkManager Result.
 */
package tj.bus.driver.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import tj.bus.driver.container
import tj.bus.driver.tracking.TrackingConfig

/** Выгрузка треков через WorkManager: разовая по требованию и периодическая, обе — при наличии сети. */
object SyncScheduler {
    private const val NOW = "sync-now"
    private const val PERIODIC = "sync-periodic"

    /**
     * One constraint object is shared by both kinds of request, so neither starts until a network
     * is connected.
     */
    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Выгрузить сейчас; уже идущий прогон заменяется новым. */
    fun kickNow(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(network).build(),
        )
    }

    fun schedulePeriodic(context: Context) {
        // KEEP leaves an already scheduled periodic request alone, so calling this on every app
        // start does not restart its 15-minute period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setConstraints(network).build(),
        )
    }
}

/** Один прогон [TrackSyncer]; отозванный токен (401) сбрасывает сессию — приложение вернётся ко входу. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = applicationContext.container
        // A new TrackSyncer is built for each run over the shared DAO and API client, so it
        // carries no state from one run to the next.
        return when (TrackSyncer(container.db.trackDao(), container.api, TrackingConfig.UPLOAD_BATCH_SIZE).run()) {
            TrackSyncer.Outcome.DONE -> Result.success()
            // RETRY hands the run back to WorkManager, which runs it again later with backoff
            // under the same network constraint.
            TrackSyncer.Outcome.RETRY -> Result.retry()
            // The session is cleared first, so the next screen sees no token. Failure is then
            // returned so WorkManager does not retry a run that would only get 401 again.
            TrackSyncer.Outcome.AUTH -> {
                container.session.clear()
                Result.failure()
            }
        }
    }
}
