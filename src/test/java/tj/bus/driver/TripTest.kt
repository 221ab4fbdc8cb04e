/*
 * Tests a tracking trip end to end. It starts a trip from the main screen and checks the GPS
 * status texts and the points that get stored. It finishes a trip with confirmation and checks the
 * alert and dialog after the service is ended from outside. It also resumes or finishes a trip
 * left active. Services run through Host, so Host.stopServices ends them as the system would, and
 * the tests poll TrackingState.status to learn whether recording is on.
 */
package tj.bus.driver

import android.app.NotificationManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tj.bus.driver.data.api.Direction
import tj.bus.driver.data.api.Route
import tj.bus.driver.tracking.Fix
import tj.bus.driver.tracking.TrackingService
import tj.bus.driver.tracking.TrackingState

class TripTest : AppTest() {
    /**
     * A getter, so app.container is read at each use instead of once when the test object is
     * built.
     */
    private val dao get() = app.container.db.trackDao()

    private fun startTrip() {
        readyToStart()
        click(text(R.string.button_start))
        // Starting is asynchronous; the shared status must report recording before fixes are sent.
        waitUntil { TrackingState.status.value.recording }
    }

    @Test
    fun startRecordsTheFixesThatTheFilterLetsThrough() {
        startTrip()
        val track = runBlocking { dao.activeTrack() }!!
        assertEquals("12" to "forward", track.routeId to track.directionId)
        waitForText(text(R.string.gps_searching))
        // With this fix the status changes from searching to the OK text with accuracy 5; a fix
        // with accuracy 80 then shows as weak.
        fix(3, 0.0)
        waitForText(text(R.string.gps_ok, 5))
        fix(3, 40.0, accuracy = 80f)
        waitForText(text(R.string.gps_weak, 80))
        fix(3, 80.0)
        // Three fixes were sent but two points are expected, so one of them is not let through by
        // the filter.
        waitUntil { runBlocking { dao.pointCount(track.id) } == 2 }
        waitForText(text(R.string.recording_now))
    }

    @Test
    fun finishAfterConfirmEndsTheTrackAndTheService() {
        startTrip()
        fix(3, 0.0)
        click(text(R.string.button_finish))
        click(text(R.string.dialog_stop_yes))
        // Both conditions must hold: the service stopped itself and Host dropped it, and the
        // shared status no longer reports recording.
        waitUntil { Host.service(TrackingService::class.java.name) == null && !TrackingState.status.value.recording }
        assertNull(runBlocking { dao.activeTrack() })
        // No track is active, yet the latest one has a finish time, so finishing closed it rather
        // than deleting it.
        assertNotNull(runBlocking { dao.observeLatestTrack().first() }!!.finishedAt)
        waitForText(text(R.string.button_start))
    }

    @Test
    fun recordingEndedByTheSystemLeadsBackToTheInterruptedTrip() {
        startTrip()
        // The services are destroyed without any finish, leaving the track active; the app is then
        // expected to post the interrupted alert.
        Host.stopServices()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single fails unless exactly one notification is on the alerts channel.
        val alert = nm.allNotifications.single { it.channelId == "alerts" }
        assertEquals(text(R.string.notif_interrupted_title), shadowOf(alert).contentTitle)
        // The alert's tap opens MainActivity, where the interrupted-trip dialog appears.
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
        waitForText(text(R.string.dialog_interrupted_title))
    }

    /** A trip left active with no service, as after the system ended the app. */
    private fun interruptedTrip(): Long = runBlocking {
        val route = Route("12", "12", "", "Автовокзал", "Панчшанбе", listOf(Direction("forward", "Прямое")))
        val track = app.container.tracks.startTrack(route, route.directions[0], now = 1_000)
        // One point whose timeMs, 5000, is later than the start at 1000; finishing is expected to
        // end the trip at 5000.
        app.container.tracks.addPoint(track.id, Fix(40.28, 69.62, 5f, null, null, null, timeMs = 5_000, elapsedMs = 1))
        track.id
    }

    @Test
    fun interruptedTripResumesIntoTheSameTrack() {
        // Permissions are granted up front here, unlike in the finish test, since resuming starts
        // recording.
        grantPermissions()
        loginToMain()
        val id = interruptedTrip()
        click(text(R.string.dialog_interrupted_resume))
        waitUntil { TrackingState.status.value.recording }
        fix(3, 0.0)
        // Two points under the same id, the earlier one and the new fix, show that resuming
        // continued this track instead of starting another.
        waitUntil { runBlocking { dao.pointCount(id) } == 2 }
        assertEquals(id, runBlocking { dao.activeTrack() }!!.id)
    }

    @Test
    fun interruptedTripFinishesAtItsLastPoint() {
        loginToMain()
        val id = interruptedTrip()
        click(text(R.string.dialog_interrupted_finish))
        // The finish time is the last point's 5000, not the start time or the current time.
        waitUntil { runBlocking { dao.track(id) }?.finishedAt == 5_000L }
    }
}
