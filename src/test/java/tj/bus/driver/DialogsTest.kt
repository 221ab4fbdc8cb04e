/*
 * Checks the dialogs that send the driver to system settings when tracking cannot start. A refused
 * location permission leads to the app's details page, and location turned off leads to the
 * location settings. Robolectric records the permission request, and refusePermissions answers it
 * by hand.
 */
package tj.bus.driver

import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DialogsTest : AppTest() {
    /** Answers the system's permission prompt as the driver would: refused. */
    private fun refusePermissions() {
        // Polls until the activity holds a recorded permission request; without this wait the
        // answer below could read a null request.
        waitUntil { scenario!!.let { s -> var asked = false; s.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked } }
        scenario!!.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
    }

    @Test
    fun refusedLocationOpensTheAppsDetails() {
        loginToMain()
        chooseRoute12()
        refusePermissions()
        waitForText(text(R.string.gps_no_permission))
        click(text(R.string.button_start))
        // Start asks again; a second refusal brings up the dialog whose settings button is checked
        // below.
        refusePermissions()
        click(text(R.string.action_open_settings))
        val details = nextActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:tj.bus.driver", details.dataString)
    }

    @Test
    fun locationOffOpensTheLocationSettings() {
        // Location is turned off before the app is made ready, so the main screen reports it and
        // start offers the enable dialog.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        readyToStart()
        waitForText(text(R.string.gps_off))
        click(text(R.string.button_start))
        click(text(R.string.dialog_gps_enable))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity()!!.action)
    }
}
