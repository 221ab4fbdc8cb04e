/*
 * Drives the battery-exemption screen through the app's UI. The first test logs in as if on a
 * phone of a known maker. It asks for the exemption, sees the step marked done once the power
 * manager reports it, opens that maker's settings activity, then lists the other vendors' steps.
 * The second test checks that, once dismissed, the screen stays away after a relaunch and can be
 * reopened from the main screen's warning link.
 */
package tj.bus.driver

import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class BatteryTest : AppTest() {
    /**
     * The settings activity the open-settings button is expected to start for this maker; the
     * package manager must know it for that to happen.
     */
    private val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")

    @Test
    fun firstLoginShowsExemptionStepThisPhonesStepsAndTheOthers() {
        // The manufacturer and the resolvable component are set before login, so they are in place
        // when the battery screen is first built.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app.packageManager).addActivityIfNotPresent(miui)
        login()
        click(text(R.string.battery_step1_button))
        val request = nextActivity()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:tj.bus.driver", request.dataString)

        // The power manager now reports the exemption, and pausing and resuming the activity
        // brings the screen back, as on return from the system dialog; only then does the step
        // read as done.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        pauseAndResume()
        waitForText(text(R.string.battery_step1_done))

        waitForText(text(R.string.vendor_xiaomi_title))
        click(text(R.string.action_open_settings))
        assertEquals(miui, nextActivity()!!.component)

        click(text(R.string.battery_show_all))
        for (title in listOf(R.string.vendor_samsung_title, R.string.vendor_huawei_title, R.string.vendor_transsion_title, R.string.vendor_other_title)) {
            waitForText(text(title))
        }
    }

    @Test
    fun doneStaysAfterRestartAndTheMainScreensLinkReopensIt() {
        loginToMain()
        // Closing and relaunching checks that the done state outlived the activity: the main
        // screen comes up with no battery title on it.
        scenario!!.close()
        launch()
        waitForText(text(R.string.status_network))
        assertTrue(compose.onAllNodes(hasText(text(R.string.battery_title))).fetchSemanticsNodes().isEmpty())

        click(text(R.string.battery_link_warning))
        waitForText(text(R.string.battery_title))
        // An unknown phone: the autostart button opens this app's details.
        click(text(R.string.action_open_settings))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity()!!.action)

        // Back from the reopened battery screen returns to the main screen.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText(text(R.string.status_network))
    }
}
