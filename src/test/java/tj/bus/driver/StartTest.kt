/*
 * Checks what a first launch sets up before any login: the login screen, exactly the two
 * notification channels by id, and the periodic sync registered as unique work.
 */
package tj.bus.driver

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startShowsLoginWithChannelsAndSyncInPlace() {
        launch()
        waitForText(text(R.string.login_title))
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        assertEquals(setOf("tracking", "alerts"), nm.notificationChannels.map { it.id }.toSet())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-periodic").get().isNotEmpty())
    }
}
