/*
 * Holds one track record: route and direction ids with labels, a start time, and nullable finish,
 * server id and error fields.
 */
package tj.bus.driver.data.db

data class TrackEntity(
    val id: Long = 0,
    val clientTrackId: String,
    val routeId: String,
    val routeLabel: String,
    val directionId: String,
    val directionLabel: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val serverId: String? = null,
    val finishSynced: Boolean = false,
    val lastError: String? = null,
)
