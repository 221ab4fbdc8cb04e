/*
 * Keeps a StateFlow of whether a default network exists. It is seeded from activeNetwork when the
 * monitor is built and updated by a default-network callback once start has been called.
 */
package tj.bus.driver.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Есть ли сеть по умолчанию; следит за ней через колбэк ConnectivityManager. */
class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * This snapshot is taken once at construction. Until start registers the callback, later
     * changes in connectivity are not reflected.
     */
    private val _online = MutableStateFlow(cm.activeNetwork != null)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** [onAvailable] вызывается каждый раз, когда сеть появляется. */
    fun start(onAvailable: () -> Unit) {
        // Callbacks arrive on a ConnectivityManager thread, so onAvailable runs there rather than
        // on the main thread.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _online.value = true
                onAvailable()
            }

            // A lost network only sets the flag to false. If another network becomes the default,
            // onAvailable sets it back to true.
            override fun onLost(network: Network) {
                _online.value = false
            }
        })
    }
}
