package tj.bus.driver

import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part that Robolectric leaves undone, as a phone would do it: a connected, validated
 * network told to each callback, and the services that the app starts handed to their real classes.
 */
object Host {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Callbacks that have been told of the network, as Android tells each one when it registers. */
    private val told = Collections.newSetFromMap(IdentityHashMap<ConnectivityManager.NetworkCallback, Boolean>())
    private var online = true

    /** The default network up or down; up, it is a working connection, as Android reports one. */
    fun setNetwork(context: Context, up: Boolean) {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(up)
        online = up
        told.clear()
        tellNetwork(context)
    }

    /** Tells the callbacks what the network is; a callback registered since the last call hears that it is available. */
    fun tellNetwork(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        if (!online || network == null) return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        ).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        for (callback in shadowOf(cm).networkCallbacks.toList()) {
            if (told.add(callback)) callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
            callback.onBlockedStatusChanged(network, false)
        }
    }

    /** Starts, feeds and ends the app's services as their intents arrive. */
    @Suppress("UNCHECKED_CAST")
    fun runServices(context: Context) {
        tellNetwork(context)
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

    /** Ends the running services, as the system does when it ends the app. */
    fun stopServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    fun service(name: String): Service? = services[name]?.get()

    /**
     * Stops what outlives one test's Application: services, work, and the singletons that keep it
     * (WorkManager's and its network callback, the ViewModel factory) or its files (FileProvider's paths).
     */
    fun reset(context: Context) {
        told.clear()
        online = true
        stopServices()
        // Work still running would hold the upload's lock into the next test: stop it, as the app's end would.
        val work = WorkManager.getInstance(context)
        work.cancelAllWork().result.get()
        val running = WorkQuery.fromStates(WorkInfo.State.RUNNING)
        val deadline = System.nanoTime() + 5_000_000_000
        while (work.getWorkInfos(running).get().isNotEmpty() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The old app hears of the network no more.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { cm.unregisterNetworkCallback(it) }
        for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // WorkManager's network callback is one per process, registered with the old ConnectivityManager.
        val shared = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback")
        (shared.getDeclaredField("requests").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shared.getDeclaredField("capabilitiesInitialized").apply { isAccessible = true }.set(null, false)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
