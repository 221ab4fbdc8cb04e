/*
 * Holds a track's total point count and how many are sent.
 */
package tj.bus.driver.data.db

data class PointCounts(
    val total: Int,
    val sent: Int,
)
