/*
 * Checks rules that screens and jobs rely on. It tests which fixes the point filter records, how
 * the device vendor is chosen from manufacturer and brand, and how starting or finishing a trip
 * sets a trip's end time. It runs under AppRunner instead of extending AppTest. After each test,
 * Host.reset stops services and work and clears the singletons, so the next test's Application
 * starts fresh.
 */
package tj.bus.driver

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBuild
import tj.bus.driver.data.api.Route
import tj.bus.driver.system.DeviceVendor
import tj.bus.driver.system.Vendor
import tj.bus.driver.tracking.Fix
import tj.bus.driver.tracking.PointFilter

/** The rules that the jobs rest on, where a fault would not show on one screen. */
@RunWith(AppRunner::class)
class RulesTest {
    /**
     * Only latitude, accuracy and time vary; the same value is passed as both timeMs and
     * elapsedMs.
     */
    private fun fix(lat: Double, accuracy: Float?, elapsedMs: Long) = Fix(lat, 69.62, accuracy, null, null, null, elapsedMs, elapsedMs)

    @After
    fun reset() = Host.reset(ApplicationProvider.getApplicationContext())

    @Test
    fun pointFilterDropsBadFixesAndStandingStill() {
        val filter = PointFilter()
        // A fix with no accuracy, a NaN accuracy, or a latitude beyond 90 degrees is refused
        // whatever its time.
        assertFalse(filter.accept(fix(40.0, null, 1_000)))
        assertFalse(filter.accept(fix(40.0, Float.NaN, 1_000)))
        assertFalse(filter.accept(fix(95.0, 5f, 1_000)))
        // The first good fix is recorded and becomes the point the next fixes are measured
        // against.
        assertTrue(filter.accept(fix(40.0, 5f, 1_000)))
        // Too soon and too close to the last recorded point; then the same instant again.
        assertFalse(filter.accept(fix(40.00005, 5f, 2_000)))
        // 0.001 degrees of latitude is about 111 m, yet a fix at the same instant as the last
        // recorded one is still refused.
        assertFalse(filter.accept(fix(40.001, 5f, 1_000)))
        // Soon, but far enough; later, even standing still.
        assertTrue(filter.accept(fix(40.001, 5f, 2_000)))
        // Three seconds after the last recorded point, a fix at the same place is accepted anyway.
        assertTrue(filter.accept(fix(40.001, 5f, 5_000)))
        // A negative time gives way to the second argument, while a positive one is kept even
        // though it is below that argument.
        assertEquals(1_000L, PointFilter.sanitizeTime(-5, 1_000))
        assertEquals(900L, PointFilter.sanitizeTime(900, 1_000))
    }

    @Test
    fun vendorComesFromManufacturerOrBrand() {
        // Either field can decide: an unrecognised manufacturer with a known brand still matches,
        // and an unknown pair falls to OTHER.
        val cases = listOf(
            ("Xiaomi" to "Redmi") to Vendor.XIAOMI,
            ("unknown" to "POCO") to Vendor.XIAOMI,
            ("samsung" to "samsung") to Vendor.SAMSUNG,
            ("HONOR" to "HONOR") to Vendor.HUAWEI,
            ("TECNO MOBILE LIMITED" to "TECNO") to Vendor.TRANSSION,
            ("Google" to "google") to Vendor.OTHER,
        )
        // ShadowBuild keeps its values between cases, so each case sets both fields; the pair is
        // printed if the assertion fails.
        for ((build, vendor) in cases) {
            ShadowBuild.setManufacturer(build.first)
            ShadowBuild.setBrand(build.second)
            assertEquals(build.toString(), vendor, DeviceVendor.detect())
        }
    }

    @Test
    fun anewTripClosesTheActiveOneAtItsLastPointAndNeverBeforeItsStart() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<App>()
        // The trip rules are checked directly on the container's track store and DAO, without the
        // UI.
        val tracks = app.container.tracks
        val dao = app.container.db.trackDao()
        val route = Route("12", "12", "", "А", "Б", emptyList())
        val first = tracks.startTrack(route, null, now = 1_000)
        // The point's timeMs is 4000 while its elapsed time is 1, so the 4000 expected below comes
        // from timeMs.
        tracks.addPoint(first.id, fix(40.0, 5f, 1).copy(timeMs = 4_000))
        // Starting a second trip at 9000 closes the first at its last point's time, 4000, not at
        // 9000.
        val second = tracks.startTrack(route, null, now = 9_000)
        assertEquals(4_000L, dao.track(first.id)!!.finishedAt)
        assertEquals(second.id, tracks.activeTrack()!!.id)
        // No points: an interrupted trip ends where it began.
        tracks.finishActive(interrupted = true, now = 20_000)
        assertEquals(9_000L, dao.track(second.id)!!.finishedAt)
    }
}
