/*
 * Tests the in-app update. A newer version is shown with its notes, downloaded, and handed to the
 * installer through the FileProvider. An APK of another package, or one not newer than the
 * installed build, fails and offers a retry. A version that is not newer shows nothing, and
 * download is disabled while a trip is recording. The check runs when the main screen resumes, so
 * each test brings it back to the front.
 */
package tj.bus.driver

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tj.bus.driver.tracking.TrackingState
import tj.bus.driver.update.UpdateState

class UpdateTest : AppTest() {
    /** Logs in; the check runs when the main screen comes back to the front. */
    private fun checkedUpdate() {
        loginToMain()
        pauseAndResume()
    }

    @Test
    fun newerVersionDownloadsAndInstallsThroughTheFileProvider() {
        // The release notes the stub offers unless setVersion replaces them.
        val notes = "Исправлена отправка точек при плохой связи."
        checkedUpdate()
        waitForText(text(R.string.update_available))
        waitForText(notes)
        val states = CopyOnWriteArrayList<UpdateState>()
        // Every state is collected on an unconfined dispatcher, so short-lived ones such as
        // Downloading are kept rather than only the latest; the list tolerates writes from the
        // emitting thread.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { app.container.updates.state.collect { states += it } }
        click(text(R.string.update_button))
        waitUntil { states.last() is UpdateState.Ready }
        // The collector is cancelled once Ready is seen, so it does not outlive the test.
        watch.cancel()
        assertTrue(states.any { it is UpdateState.Downloading })
        waitForText(text(R.string.update_ready))
        // Reaching Ready starts the installer by itself; the install button starts it once more
        // below.
        val install = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://tj.bus.driver.files/updates/update-2.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The grant flag gives the installer read access to the file behind the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        click(text(R.string.update_install))
        assertEquals(Intent.ACTION_VIEW, nextActivity()!!.action)
    }

    @Test
    fun anApkOfAnotherPackageFailsAndOffersRetry() {
        // The stub offers version 2, but setVersion makes it build the APK under another package
        // name, so the download is rejected.
        stub!!.setVersion(2, "", "tj.other.app", 2)
        checkedUpdate()
        click(text(R.string.update_button))
        waitForText(text(R.string.update_failed))
        // The offered APK is not newer than the installed build: failed again.
        stub!!.setVersion(2, "", "tj.bus.driver", 1)
        click(text(R.string.action_retry))
        // Failed again, and no installer activity was started this time.
        waitUntil { app.container.updates.state.value is UpdateState.Failed && nextActivity() == null }
    }

    @Test
    fun aVersionThatIsNotNewerShowsNothing() {
        // Version 1 is offered; waiting for updateCheckedAt ensures the check has run before
        // asserting that nothing is shown.
        stub!!.setVersion(1, "old", "tj.bus.driver", 1)
        checkedUpdate()
        waitUntil { app.container.settings.updateCheckedAt > 0 }
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.update_available))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun downloadIsBlockedWhileRecording() {
        // A trip is recording when the resume triggers the check, so the update shows as blocked
        // and its button is disabled.
        readyToStart()
        click(text(R.string.button_start))
        waitUntil { TrackingState.status.value.recording }
        pauseAndResume()
        waitForText(text(R.string.update_blocked))
        compose.onNodeWithText(text(R.string.update_button)).assertIsNotEnabled()
    }
}
