/*
 * Immutable snapshot; defaults mean not recording, GPS still searching, accuracy unknown.
 */
package tj.bus.driver.tracking

data class TrackingStatus(
    val recording: Boolean = false,
    val gps: GpsState = GpsState.SEARCHING,
    val accuracyM: Float? = null,
)
