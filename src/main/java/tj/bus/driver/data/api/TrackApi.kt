package tj.bus.driver.data.api

import tj.bus.driver.data.db.PointEntity
import tj.bus.driver.data.db.TrackEntity

/**
 * startTrack's returned server id is what sendPoints and finishTrack expect.
 */
interface TrackApi {
    /** Creates the remote track; returns its server id. */
    suspend fun startTrack(track: TrackEntity): String
    suspend fun sendPoints(serverTrackId: String, points: List<PointEntity>)
    suspend fun finishTrack(serverTrackId: String, finishedAtMs: Long)
}
