/*
 * Records location tracks and their points through the Room track DAO. startTrack runs in a
 * transaction that first closes every still-active track as interrupted, then inserts a new track
 * with a random client ID. addPoint stores each fix as a point row under the track ID the caller
 * passes.
 */
package tj.bus.driver.data

import androidx.room.withTransaction
import java.util.UUID
import kotlin.math.max
import tj.bus.driver.data.api.Direction
import tj.bus.driver.data.api.Route
import tj.bus.driver.data.db.AppDatabase
import tj.bus.driver.data.db.PointEntity
import tj.bus.driver.data.db.TrackDao
import tj.bus.driver.data.db.TrackEntity
import tj.bus.driver.tracking.Fix

/** Start/stop/record a track. */
class TrackRepository(private val db: AppDatabase) {
    private val dao = db.trackDao()
    suspend fun activeTrack(): TrackEntity? = dao.activeTrack()

    /** Number of recorded points for a track. */
    suspend fun pointCount(trackId: Long): Int = dao.pointCount(trackId)

    /** Start a track for [route]/[direction]; returns the new active track. */
    suspend fun startTrack(route: Route, direction: Direction?, now: Long = System.currentTimeMillis()): TrackEntity =
        db.withTransaction {
            // This must run before the insert: otherwise the closing loop would find and finish
            // the new track too.
            finishActiveLocked(interrupted = true, now = now)
            val track = TrackEntity(
                clientTrackId = UUID.randomUUID().toString(),
                routeId = route.id,
                routeLabel = route.title,
                directionId = direction?.id ?: "",
                directionLabel = direction?.name ?: "",
                startedAt = now
            )
            // insertTrack returns the generated row ID, which is copied onto the returned track.
            track.copy(id = dao.insertTrack(track))
        }

    /** Finalize every active track. If [interrupted], end at the last recorded
     *  point (guaranteeing endedAt >= start); otherwise end at [now]. */
    suspend fun finishActive(interrupted: Boolean, now: Long = System.currentTimeMillis()) =
        db.withTransaction { finishActiveLocked(interrupted, now) }

    private suspend fun finishActiveLocked(interrupted: Boolean, now: Long) {
        // Repeats until activeTrack returns null, so several open tracks all get closed; this
        // relies on setFinished making a track no longer active.
        while (true) {
            val active = dao.activeTrack() ?: break
            // Example: interrupted, started 1000, last point 5000, ends 5000; with no points it
            // ends 1000.
            val finishedAt = if (interrupted) (dao.lastPointTime(active.id) ?: active.startedAt) else now
            // Example: not interrupted, now 900, started 1000, so it ends 1000.
            val endedAt = max(finishedAt, active.startedAt)
            dao.setFinished(active.id, endedAt)
        }
    }

    suspend fun addPoint(trackId: Long, fix: Fix) {
        // A missing accuracy is stored as 0.
        dao.insertPoint(
            PointEntity(
                trackId = trackId,
                clientPointId = UUID.randomUUID().toString(),
                lat = fix.lat,
                lng = fix.lng,
                accuracy = fix.accuracyM ?: 0f,
                speed = fix.speed,
                bearing = fix.bearing,
                altitude = fix.altitude,
                recordedAt = fix.timeMs
            )
        )
    }
}
