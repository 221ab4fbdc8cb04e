package tj.bus.driver

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import tj.bus.driver.sync.SyncScheduler
import tj.bus.driver.tracking.Notifications

class App : Application(), Configuration.Provider {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The container is assigned first because the calls below, and anything using
        // Context.container, need it set.
        container = AppContainer(this)
        Notifications.createChannels(this)
        container.updates.cleanUp()
        container.network.start { SyncScheduler.kickNow(this) }
        SyncScheduler.schedulePeriodic(this)
    }

    /** WorkManager starts on demand with this configuration; the app runs in its default process. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()
}

/** Достаёт общий контейнер из любого места с Context (Activity/Service/Receiver). */
val Context.container: AppContainer
    get() = (applicationContext as App).container
