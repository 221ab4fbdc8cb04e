package tj.bus.driver.tracking

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Отсечка точек GPS перед записью в трек.
 *
 * Логика намеренно простая: слабые фиксы (низкая точность), точки,
 * подозрительно близкие по времени и по расстоянию, повторы на одном месте
 * — выкидываем.
 */
class PointFilter(
    private val maxAccuracyM: Float = TrackingConfig.MAX_ACCURACY_M,
    private val minIntervalMs: Long = TrackingConfig.MIN_POINT_INTERVAL_MS,
    private val minDistanceM: Double = TrackingConfig.MIN_POINT_DISTANCE_M,
) {
    /**
     * Only accepted points are stored, so time and distance are always measured from the last
     * recorded point, not the last received one.
     */
    private var last: Fix? = null

    /** true — точка пройдёт фильтр и попадёт в трек. */
    fun accept(fix: Fix): Boolean {
        if (fix.lat.isNaN() || fix.lng.isNaN()) return false
        if (fix.lat.isInfinite() || fix.lng.isInfinite()) return false
        // Фикс без точности или с точностью хуже порога отбрасываем.
        val accuracy = fix.accuracyM ?: return false
        // NaN must be rejected here: any comparison with NaN is false, so it would pass the
        // threshold check below.
        if (accuracy.isNaN() || accuracy.isInfinite()) return false
        if (accuracy > maxAccuracyM) return false
        // Широта/долгота должны быть в физических границах, иначе это мусор.
        if (abs(fix.lat) > 90.0 || abs(fix.lng) > 180.0) return false
        val prev = last
        if (prev != null) {
            val dt = fix.elapsedMs - prev.elapsedMs
            // Repeated or backward elapsedMs values are dropped; the filter expects monotonic
            // time.
            if (dt <= 0) return false
            // Слишком частые точки, почти не сдвинувшиеся от предыдущей, не пишем.
            if (dt < minIntervalMs && distanceMeters(prev, fix) < minDistanceM) return false
        }
        // Only a point that passed every check becomes the reference for the next one.
        last = fix
        return true
    }

    companion object {
        private const val EARTH_RADIUS_M = 6_371_000.0

        /** Гаверсинус, метры. */
        fun distanceMeters(a: Fix, b: Fix): Double {
            val lat1 = Math.toRadians(a.lat)
            val lat2 = Math.toRadians(b.lat)
            val dLat = lat2 - lat1
            val dLng = Math.toRadians(b.lng - a.lng)
            val h = sin(dLat / 2).pow(2) +
                cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
            // Rounding can push h slightly above 1, and asin would then return NaN.
            return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }

        /** Берёт время из GPS, если оно положительно и не дальше суток от часов устройства; иначе — время часов. */
        fun sanitizeTime(gpsTimeMs: Long, clockMs: Long): Long =
            if (gpsTimeMs > 0 && abs(gpsTimeMs - clockMs) <= 24 * 3600 * 1000L) gpsTimeMs else clockMs
    }
}
