package tj.bus.driver.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * ABORT makes a duplicate clientTrackId throw instead of replacing the row. Returns the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTrack(track: TrackEntity): Long

    /**
     * A duplicate clientPointId throws. Returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPoint(point: PointEntity): Long

    /**
     * Returns null when no track has this id.
     */
    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun track(id: Long): TrackEntity?

    @Query("SELECT * FROM tracks WHERE finishedAt IS NULL ORDER BY startedAt DESC LIMIT 1")
    fun observeActiveTrack(): Flow<TrackEntity?>

    /**
     * If several tracks are unfinished, only the one with the latest startedAt is returned.
     */
    @Query("SELECT * FROM tracks WHERE finishedAt IS NULL ORDER BY startedAt DESC LIMIT 1")
    suspend fun activeTrack(): TrackEntity?

    /** Most recent recorded track. */
    @Query("SELECT * FROM tracks ORDER BY startedAt DESC LIMIT 1")
    fun observeLatestTrack(): Flow<TrackEntity?>

    /**
     * Finished tracks that still owe either a finish confirmation or unsent points, oldest first.
     */
    @Query("SELECT * FROM tracks WHERE finishedAt IS NOT NULL AND (finishSynced = 0 OR id IN (SELECT DISTINCT trackId FROM points WHERE sent = 0)) ORDER BY startedAt")
    suspend fun tracksToSync(): List<TrackEntity>

    /**
     * Oldest unsent points first, at most limit rows.
     */
    @Query("SELECT * FROM points WHERE trackId = :trackId AND sent = 0 ORDER BY recordedAt LIMIT :limit")
    suspend fun unsentPoints(trackId: Long, limit: Int): List<PointEntity>

    /**
     * Only the listed ids change. Ids that match no row are ignored.
     */
    @Query("UPDATE points SET sent = 1 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>)

    /** Re-queue every point of a track. */
    @Query("UPDATE points SET sent = 0 WHERE trackId = :trackId")
    suspend fun markAllUnsent(trackId: Long)

    @Query("UPDATE tracks SET serverId = :serverId WHERE id = :id")
    suspend fun setServerId(id: Long, serverId: String)

    /** Clear the track's serverId. */
    @Query("UPDATE tracks SET serverId = NULL WHERE id = :id")
    suspend fun clearServerId(id: Long)

    @Query("UPDATE tracks SET finishedAt = :finishedAt WHERE id = :id")
    suspend fun setFinished(id: Long, finishedAt: Long)

    /**
     * Success also clears any earlier error.
     */
    @Query("UPDATE tracks SET finishSynced = 1, lastError = NULL WHERE id = :id")
    suspend fun setFinishSynced(id: Long)

    @Query("UPDATE tracks SET lastError = :error WHERE id = :id")
    suspend fun setError(id: Long, error: String?)

    @Query("SELECT COUNT(*) FROM points WHERE trackId = :trackId AND sent = 0")
    suspend fun unsentCount(trackId: Long): Int

    @Query("SELECT COUNT(*) FROM points WHERE trackId = :trackId")
    suspend fun pointCount(trackId: Long): Int

    /**
     * Null when the track has no points.
     */
    @Query("SELECT recordedAt FROM points WHERE trackId = :trackId ORDER BY recordedAt DESC LIMIT 1")
    suspend fun lastPointTime(trackId: Long): Long?

    /** Total points for a track, plus how many are already confirmed sent. */
    @Query("SELECT COUNT(*) AS total, SUM(CASE WHEN sent = 1 THEN 1 ELSE 0 END) AS sent FROM points WHERE trackId = :trackId")
    fun observeCounts(trackId: Long): Flow<PointCounts>

    /** Points still waiting for upload across all tracks. */
    @Query("SELECT COUNT(*) FROM points WHERE sent = 0")
    fun observePendingAll(): Flow<Int>

    /**
     * Its points go too, through the cascade.
     */
    @Query("DELETE FROM tracks WHERE id = :id")
    suspend fun deleteTrack(id: Long)

    /**
     * Keeps unfinished tracks, tracks whose finish the server has not confirmed and tracks that
     * still have unsent points. cutoff is compared with startedAt, so it must use the same time unit.
     */
    @Query("DELETE FROM tracks WHERE finishedAt IS NOT NULL AND finishSynced = 1 AND id NOT IN (SELECT DISTINCT trackId FROM points WHERE sent = 0) AND startedAt < :cutoff")
    suspend fun deleteSyncedBefore(cutoff: Long)
}
