package tj.bus.driver

import android.content.Context
import tj.bus.driver.data.TrackRepository
import tj.bus.driver.data.api.ApiClient
import tj.bus.driver.data.db.AppDatabase
import tj.bus.driver.data.prefs.SessionStore
import tj.bus.driver.data.prefs.SettingsStore
import tj.bus.driver.system.NetworkMonitor
import tj.bus.driver.update.UpdateManager

/**
 * Простой ручной DI: все сервисы создаются один раз при создании контейнера
 * и живут столько же, сколько приложение.
 */
class AppContainer(context: Context) {

    val session: SessionStore = SessionStore(context)
    val settings: SettingsStore = SettingsStore(context)
    val db: AppDatabase = AppDatabase.build(context)
    /**
     * Properties initialize top to bottom, so db must stay declared above tracks.
     */
    val tracks: TrackRepository = TrackRepository(db)

    // Токен берётся из сессии при каждом запросе
    val api: ApiClient = ApiClient(
        baseUrl = BuildConfig.API_URL,
        tokenProvider = { session.token },
    )

    val network: NetworkMonitor = NetworkMonitor(context)

    /**
     * This uses api and settings, so it must stay declared after both of them.
     */
    val updates: UpdateManager = UpdateManager(context, api, settings)
}
