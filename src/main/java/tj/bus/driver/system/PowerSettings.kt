/*
 * Opens system settings screens for battery optimisation, autostart, app details and location.
 * Every screen goes through open, which adds NEW_TASK so it works from any context, and returns
 * false instead of throwing when no activity handles the intent. openAutostartSettings takes
 * candidates from autostartScreens, keeps the first one that resolves on this phone, and falls
 * back to the app details page. isIgnoringBatteryOptimizations reads state instead of opening a
 * screen.
 */
package tj.bus.driver.system

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Экраны системы, которые открывает приложение: батарея, автозапуск, разрешения, геолокация. */
object PowerSettings {
    /**
     * The !! throws if there is no PowerManager service. The result reflects the current exemption
     * for this package.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)

    /** Системный запрос исключения из оптимизации батареи для этого приложения. */
    @SuppressLint("BatteryLife")
    fun requestIgnoreBatteryOptimizations(context: Context) {
        // The result of open is ignored here. If no activity handles the request, nothing happens
        // and nothing is thrown.
        open(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))
    }

    /** Экран автозапуска производителя, первый из известных, что есть на телефоне; иначе — сведения о приложении. */
    fun openAutostartSettings(context: Context, vendor: Vendor) {
        // Huawei has two candidates, and the first one that resolves on this phone is used.
        val screen = autostartScreens(vendor)
            .map { Intent().setComponent(it) }
            .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }
        // The fallback covers two cases: no candidate resolves, which is always true for OTHER, or
        // the chosen screen throws ActivityNotFoundException when started.
        if (screen == null || !open(context, screen)) openAppDetails(context)
    }

    fun openAppDetails(context: Context) {
        open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
    }

    fun openLocationSettings(context: Context) {
        open(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun autostartScreens(vendor: Vendor): List<ComponentName> = when (vendor) {
        Vendor.XIAOMI -> listOf(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        Vendor.SAMSUNG -> listOf(ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"))
        Vendor.HUAWEI -> listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        )
        Vendor.TRANSSION -> listOf(ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"))
        // No known screen exists for this case, so openAutostartSettings always ends on the app
        // details page.
        Vendor.OTHER -> emptyList()
    }

    private fun packageUri(context: Context) = Uri.fromParts("package", context.packageName, null)

    private fun open(context: Context, intent: Intent): Boolean =
        try {
            // NEW_TASK is required when starting an activity from a non-Activity context such as
            // the Application or a Service.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
}
