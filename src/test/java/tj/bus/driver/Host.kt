package tj.bus.driver

import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part that Robolectric leaves undone, as a phone would do it: a connected, validated
 * network, and the services that the app starts handed to their real classes.
 */
object Host {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** The default network as Android reports a working connection. */
    fun connect(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        ).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach {
            it.onCapabilitiesChanged(network, caps)
            it.onBlockedStatusChanged(network, false)
        }
    }

    /** Starts, feeds and ends the app's services as their intents arrive. */
    @Suppress("UNCHECKED_CAST")
    fun runServices(context: Context) {
        val app = shadowOf(context.applicationContext as android.app.Application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val running = services[name]
            if (running == null) {
                services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                    .startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    fun service(name: String): Service? = services[name]?.get()

    /**
     * Stops what outlives one test's Application: services, and the singletons that keep it
     * (WorkManager's, the Application's ViewModel factory) or its files (FileProvider's paths).
     */
    fun reset() {
        services.values.forEach { it.destroy() }
        services.clear()
        for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
