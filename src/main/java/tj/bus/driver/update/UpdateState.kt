package tj.bus.driver.update

import java.io.File
import tj.bus.driver.data.api.AppVersion

/** Position of the in-app update flow. */
sealed interface UpdateState {
    /** Nothing to do: up to date, offline, or the check is throttled. */
    data object None : UpdateState

    /** The backend reports [version] is newer than the installed build. */
    data class Available(val version: AppVersion) : UpdateState

    /** Downloading [version]; [percent] is the progress reported by the download. */
    data class Downloading(val version: AppVersion, val percent: Int) : UpdateState

    /** The APK is downloaded and verified; [file] can be handed to the installer. */
    data class Ready(val version: AppVersion, val file: File) : UpdateState

    /** A download attempt failed. The driver may retry. */
    data class Failed(val version: AppVersion) : UpdateState
}
