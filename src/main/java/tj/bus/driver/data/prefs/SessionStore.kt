/*
 * Keeps the driver's token and name in an encrypted preferences file, and mirrors the token in a
 * StateFlow so observers see logins and logouts. The file is opened once, at construction. If
 * opening fails, the file and the default master key are deleted and a fresh empty file is
 * created, so the saved session is lost. save and clear change both the file and the flow.
 */
package tj.bus.driver.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Сессия водителя. Токен хранится в EncryptedSharedPreferences (AES-256-GCM через Android Keystore).
 */
class SessionStore(context: Context) {

    private val appContext = context.applicationContext

    private val prefs: SharedPreferences = open()

    /**
     * Seeded from disk, so tokenFlow already reports an existing session right after construction.
     */
    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val tokenFlow: StateFlow<String?> = _token.asStateFlow()

    val token: String?
        get() = _token.value

    val driverName: String
        get() = prefs.getString(KEY_DRIVER_NAME, "") ?: ""

    fun save(token: String, driverName: String) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_DRIVER_NAME, driverName)
            .apply()
        // apply writes asynchronously, so the flow can change before the disk write has finished.
        _token.value = token
    }

    fun clear() {
        prefs.edit().clear().apply()
        _token.value = null
    }

    private fun open(): SharedPreferences =
        try {
            create()
        } catch (e: Exception) {
            // Файл не открылся — сбрасываем его и мастер-ключ, поднимаем чистые.
            appContext.deleteSharedPreferences(FILE)
            // A failure to delete the key is ignored. The second create still runs, and any
            // exception it throws leaves the constructor.
            runCatching {
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    .deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            }
            create()
        }

    private fun create(): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appContext,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private companion object {
        const val FILE = "session"
        const val KEY_TOKEN = "token"
        const val KEY_DRIVER_NAME = "driver_name"
    }
}
