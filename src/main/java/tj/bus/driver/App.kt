package tj.bus.driver

import android.app.Application
import tj.bus.driver.sync.SyncScheduler
import tj.bus.driver.tracking.Notifications

class App : Application() {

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
}
