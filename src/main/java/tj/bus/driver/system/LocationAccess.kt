/*
 * Read-only checks for the location and notification permissions and for whether location is
 * switched on. None of these methods asks the user for anything.
 */
package tj.bus.driver.system

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object LocationAccess {
    fun hasFinePermission(context: Context): Boolean = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Ниже Android 13 разрешение на уведомления не спрашивают. */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(context, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The !! throws NullPointerException if the device has no LocationManager service. Otherwise
     * this reports the system-wide location switch, not the app's permission.
     */
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java)!!)

    /**
     * Any result other than PERMISSION_GRANTED, including a denied permission, gives false.
     */
    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
