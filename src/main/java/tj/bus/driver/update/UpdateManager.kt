package tj.bus.driver.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import tj.bus.driver.BuildConfig
import tj.bus.driver.data.api.ApiClient
import tj.bus.driver.data.api.ApiException
import tj.bus.driver.data.api.AppVersion
import tj.bus.driver.data.prefs.SettingsStore

/**
 * Checks backend for a newer build and, when one exists, downloads its APK,
 * verifies it, and hands it to the system installer.
 */
class UpdateManager(
    context: Context,
    private val api: ApiClient,
    private val settings: SettingsStore,
) {
    private val appContext = context.applicationContext
    private val dir = File(appContext.cacheDir, "updates")

    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Deletes staged APKs. Safe to call at any point that isn't mid-download. */
    fun cleanUp() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Checks for a newer version unless [now] is inside the throttle window. */
    suspend fun checkIfDue(now: Long = System.currentTimeMillis()) {
        // Only a fresh flow checks, so a pending, downloading or ready update is never
        // overwritten.
        if (_state.value != UpdateState.None) return
        val elapsed = now - settings.updateCheckedAt
        // Negative elapsed means the clock went backwards, so that case checks now instead of
        // waiting. The window is 6 × 60 × 60 × 1000 = 21,600,000 ms.
        if (elapsed in 0 until CHECK_EVERY_MS) return
        try {
            val version = api.appVersion()
            // Don't let one broken check lock the driver out of updates for six hours.
            settings.updateCheckedAt = now
            // A newer version without a usable URL stays None, so download() never sees it.
            if (version.versionCode > BuildConfig.VERSION_CODE && downloadUrl(version) != null) {
                _state.value = UpdateState.Available(version)
            }
        } catch (_: IOException) {
        } catch (_: ApiException) {
        }
    }

    /** Downloads the pending update. Returns true when an APK is ready to install. */
    suspend fun download(): Boolean {
        val version = when (val current = _state.value) {
            is UpdateState.Available -> current.version
            is UpdateState.Failed -> current.version
            else -> return false
        }
        val url = downloadUrl(version) ?: return false
        _state.value = UpdateState.Downloading(version, 0)

        dir.mkdirs()
        // Bytes go to a temporary name first, so a file with the final name is always complete and
        // verified.
        val partial = File(dir, "update.apk.part")
        val target = File(dir, "update-${version.versionCode}.apk")
        return try {
            api.download(url, partial) { progress ->
                _state.value = UpdateState.Downloading(version, progress)
            }
            // Verification comes before the rename, so Ready never points at an unchecked file.
            if (!isOurNewerApk(partial)) {
                throw IOException("downloaded file is not a newer build of this app")
            }
            // Any earlier copy is removed so it cannot block the rename.
            target.delete()
            if (!partial.renameTo(target)) throw IOException("cannot rename downloaded file")
            _state.value = UpdateState.Ready(version, target)
            true
        } catch (e: CancellationException) {
            partial.delete()
            _state.value = UpdateState.Available(version)
            throw e
        } catch (e: Exception) {
            partial.delete()
            _state.value = UpdateState.Failed(version)
            false
        }
    }

    /**
     * Hands the downloaded APK to the system installer. Returns false when
     * there is nothing to install or the installer screen could not be opened.
     */
    fun install(): Boolean {
        val ready = _state.value as? UpdateState.Ready ?: return false
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.files",
            ready.file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            appContext.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Where the APK comes from. Plain HTTP is only accepted in debug builds. */
    private fun downloadUrl(version: AppVersion): HttpUrl? {
        val url = api.resolveUrl(version.url) ?: return null
        return url.takeIf { it.isHttps || BuildConfig.DEBUG }
    }

    /**
     * The server owns update distribution, so anything it sends could in theory
     * be wrong. Never hand Android an APK that isn't this app with a higher
     * version code.
     */
    @Suppress("DEPRECATION")
    private fun isOurNewerApk(file: File): Boolean {
        val pm = appContext.packageManager
        val info = pm.getPackageArchiveInfo(file.absolutePath, 0) ?: return false
        return info.packageName == appContext.packageName &&
            PackageInfoCompat.getLongVersionCode(info) > BuildConfig.VERSION_CODE
    }

    private companion object {
        /** How often to ask the server whether a new build exists. */
        const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    }
}
