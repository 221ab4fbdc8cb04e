package tj.bus.driver.tracking

/** Один фикс GPS, как его видят PointFilter и TrackRepository. */
data class Fix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float?,
    val speed: Float?,
    val bearing: Float?,
    val altitude: Double?,
    /** Время фикса по часам, уже через PointFilter.sanitizeTime. */
    val timeMs: Long,
    /** Монотонное время фикса (с загрузки телефона). */
    val elapsedMs: Long,
)
