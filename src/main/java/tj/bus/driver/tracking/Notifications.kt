/*
 * Registers the two notification channels that TrackingService posts to. Tracking has low
 * importance for the ongoing recording notice, and alerts has high importance for the
 * interrupted-trip warning. The channels must exist before anything is posted to them.
 */
package tj.bus.driver.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import tj.bus.driver.R

/** Каналы уведомлений: постоянное уведомление записи и предупреждения. */
object Notifications {
    /**
     * Channel id for the ongoing recording notification built in TrackingService.notification.
     */
    const val CHANNEL_TRACKING = "tracking"
    /**
     * Channel id for the interrupted-trip alert built in TrackingService.notifyInterrupted.
     */
    const val CHANNEL_ALERTS = "alerts"

    fun createChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_TRACKING, context.getString(R.string.channel_tracking), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_ALERTS, context.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }
}
