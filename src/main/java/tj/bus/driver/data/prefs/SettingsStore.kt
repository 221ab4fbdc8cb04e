/*
 * Stores the chosen route and direction, a battery-intro flag, an update-check time and a cached
 * route list in a private, unencrypted preferences file. Missing keys read as an empty string,
 * false or 0. saveRoutes writes the route JSON together with its timestamp, and it is the only
 * code that can set that timestamp.
 */
package tj.bus.driver.data.prefs

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import tj.bus.driver.data.api.Route
import tj.bus.driver.data.api.RoutesJson

class SettingsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var routeId: String
        get() = prefs.getString(KEY_ROUTE_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_ROUTE_ID, value).apply()

    var directionId: String
        get() = prefs.getString(KEY_DIRECTION_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DIRECTION_ID, value).apply()

    var batteryIntroShown: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_INTRO, false)
        set(value) = prefs.edit().putBoolean(KEY_BATTERY_INTRO, value).apply()

    var updateCheckedAt: Long
        get() = prefs.getLong(KEY_UPDATE_AT, 0)
        set(value) = prefs.edit().putLong(KEY_UPDATE_AT, value).apply()

    /** Время последнего сохранения справочника маршрутов. */
    var routesFetchedAt: Long
        get() = prefs.getLong(KEY_ROUTES_AT, 0)
        private set(value) = prefs.edit().putLong(KEY_ROUTES_AT, value).apply()

    /**
     * Only JSONException is caught here; any other exception thrown by decode propagates to the
     * caller.
     */
    fun cachedRoutes(): List<Route> {
        // A missing cache gives the same empty list as a corrupt one.
        val raw = prefs.getString(KEY_ROUTES, null) ?: return emptyList()
        return try {
            RoutesJson.decode(raw)
        } catch (_: JSONException) {
            emptyList() // повреждённый кеш — считаем пустым
        }
    }

    fun saveRoutes(routes: List<Route>, now: Long = System.currentTimeMillis()) {
        prefs.edit().putString(KEY_ROUTES, RoutesJson.encode(routes)).apply()
        // The list and its timestamp go through two separate apply calls rather than one edit.
        routesFetchedAt = now
    }

    private companion object {
        const val KEY_ROUTE_ID = "route_id"
        const val KEY_DIRECTION_ID = "direction_id"
        const val KEY_BATTERY_INTRO = "battery_intro_shown"
        const val KEY_UPDATE_AT = "update_checked_at"
        const val KEY_ROUTES = "routes_json"
        const val KEY_ROUTES_AT = "routes_fetched_at"
    }
}
