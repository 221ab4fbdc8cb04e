/*
 * Stores one location fix as a `points` row, tied to its track and deleted along with it.
 */
package tj.bus.driver.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single GPS fix. `clientPointId` is unique per point.
 */
@Entity(
    tableName = "points",
    foreignKeys = [ForeignKey(TrackEntity::class, ["id"], ["trackId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("clientPointId", unique = true), Index("trackId", "sent")],
)
/**
 * `id` 0 lets insertion assign the key, and `sent` starts false until `markSent`.
 */
data class PointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trackId: Long,
    val clientPointId: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val speed: Float?,
    val bearing: Float?,
    val altitude: Double?,
    val recordedAt: Long,
    val sent: Boolean = false,
)
