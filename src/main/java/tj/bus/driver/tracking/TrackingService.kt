/*
 * onStartCommand handles three cases: a stop action calls finish, a system restart with a null
 * intent raises an alert and stops, and a normal start calls begin once. begin goes foreground,
 * loads the active track on a main-thread scope, posts the route label, requests location updates,
 * and runs the watchSignal loop. Each fix passes through onLocation, which updates TrackingState,
 * filters the fix, and writes accepted points under a mutex. A sync is kicked every
 * SYNC_EVERY_POINTS stored points. finish sets the finishing flag, so later fixes are dropped and
 * onDestroy raises no alert.
 */
package tj.bus.driver.tracking

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tj.bus.driver.MainActivity
import tj.bus.driver.R
import tj.bus.driver.container
import tj.bus.driver.data.db.TrackEntity
import tj.bus.driver.sync.SyncScheduler
import tj.bus.driver.system.LocationAccess

/**
 * Foreground-сервис записи: берёт активный рейс, получает фиксы (fused-провайдер при наличии
 * Play services, иначе GPS через LocationManager), пропускает их через [PointFilter] и пишет
 * принятые точки в рейс. Состояние для экрана — в [TrackingState].
 */
class TrackingService : Service() {

    /**
     * Main.immediate keeps track, stored and lastFixAt on the main thread, so they need no
     * locking. SupervisorJob means one failed write does not cancel the watchSignal loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The filter lives as long as this service instance, so its state starts over whenever the
     * service is recreated.
     */
    private val filter = PointFilter()
    /**
     * Serialises addPoint calls. It also makes finishActive wait until any pending point write has
     * completed.
     */
    private val writes = Mutex()
    private var track: TrackEntity? = null
    /**
     * Seeded from the database in begin, so the sync cadence continues across restarts. Example:
     * if SYNC_EVERY_POINTS were 20 and 37 points were stored, the next kick would come at 40.
     */
    private var stored = 0
    /**
     * The elapsedRealtime of the last fix in ms. It is reset in begin so watchSignal does not
     * declare the signal lost right away.
     */
    private var lastFixAt = 0L
    /** Запись закончил водитель: прерыванием это не считается. */
    private var finishing = false

    /**
     * Used only on the LocationManager path. removeUpdates removes it in every case, including
     * when the fused path was used.
     */
    private val listener = LocationListener { onLocation(it) }
    private var fusedCallback: LocationCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            // The stop action is checked first, so it wins even while a track is loaded.
            intent?.action == ACTION_STOP -> finish()
            // Система перезапустила сервис без его старта: запись не продолжаем, водитель решит в приложении.
            intent == null -> {
                notifyInterrupted()
                stopSelf()
            }
            // begin runs only while no track is loaded, so a repeated start command during
            // recording does nothing.
            track == null -> begin()
        }
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above handles.
        return START_STICKY
    }

    private fun begin() {
        // startForeground is called before the database read, because startForegroundService
        // requires it soon after the service starts.
        ServiceCompat.startForeground(
            this, ID_TRACKING, notification(getString(R.string.notif_tracking_starting)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        scope.launch {
            val active = container.tracks.activeTrack()
            // No active track means nothing to record. The service stops, and onDestroy sees a
            // null track, so no alert is raised.
            if (active == null) {
                stopSelf()
                return@launch
            }
            track = active
            stored = container.tracks.pointCount(active.id)
            // Blank parts are dropped. Example: route "12" with a blank direction gives "12" with
            // no trailing comma.
            val label = listOf(active.routeLabel, active.directionLabel).filter { it.isNotBlank() }.joinToString(", ")
            getSystemService(NotificationManager::class.java)!!
                .notify(ID_TRACKING, notification(getString(R.string.notif_tracking_text, label)))
            lastFixAt = SystemClock.elapsedRealtime()
            requestUpdates()
            TrackingState.update { copy(recording = true, gps = gpsWithoutFix(), accuracyM = null) }
            // watchSignal never returns, so it must stay the last call here. It runs until scope
            // is cancelled in onDestroy.
            watchSignal()
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        // Fused updates are used when Play services are available; otherwise updates come from the
        // GPS provider of LocationManager.
        if (LocationSources.hasPlayServices(this)) {
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, TrackingConfig.REQUEST_INTERVAL_MS)
                .setMinUpdateIntervalMillis(TrackingConfig.FASTEST_INTERVAL_MS)
                .build()
            val callback = object : LocationCallback() {
                // A batched result can hold several locations, and each goes through onLocation in
                // order.
                override fun onLocationResult(result: LocationResult) = result.locations.forEach(::onLocation)
            }
            fusedCallback = callback
            LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(request, callback, Looper.getMainLooper())
        } else {
            // A minimum distance of 0 means updates are limited only by time.
            getSystemService(LocationManager::class.java)!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, TrackingConfig.REQUEST_INTERVAL_MS, 0f, listener, Looper.getMainLooper(),
            )
        }
    }

    private fun removeUpdates() {
        // Only a registered fused callback is removed from the fused client.
        fusedCallback?.let { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it) }
        getSystemService(LocationManager::class.java)!!.removeUpdates(listener)
    }

    /** Без фиксов дольше GPS_LOST_AFTER_MS — снова поиск; выключенная геолокация — OFF. */
    private suspend fun watchSignal() {
        while (true) {
            TrackingState.update {
                // Example: if GPS_LOST_AFTER_MS were 10_000 and the last fix came 12 s ago, the
                // state would drop to SEARCHING.
                val lost = SystemClock.elapsedRealtime() - lastFixAt > TrackingConfig.GPS_LOST_AFTER_MS
                when {
                    !LocationAccess.isLocationEnabled(this@TrackingService) -> copy(gps = GpsState.OFF, accuracyM = null)
                    // The OFF case covers location being switched back on: the state moves to
                    // SEARCHING until the next fix sets OK or WEAK.
                    lost || gps == GpsState.OFF -> copy(gps = GpsState.SEARCHING, accuracyM = null)
                    else -> this
                }
            }
            // The checks repeat once a second, so OFF and a lost signal show up within about a
            // second.
            delay(1_000)
        }
    }

    private fun gpsWithoutFix() = if (LocationAccess.isLocationEnabled(this)) GpsState.SEARCHING else GpsState.OFF

    private fun onLocation(location: Location) {
        // Fixes that arrive before begin has loaded the track, or after finish has started, are
        // dropped.
        val active = track ?: return
        if (finishing) return
        val fix = Fix(
            lat = location.latitude,
            lng = location.longitude,
            accuracyM = if (location.hasAccuracy()) location.accuracy else null,
            speed = if (location.hasSpeed()) location.speed else null,
            bearing = if (location.hasBearing()) location.bearing else null,
            altitude = if (location.hasAltitude()) location.altitude else null,
            timeMs = PointFilter.sanitizeTime(location.time, System.currentTimeMillis()),
            elapsedMs = location.elapsedRealtimeNanos / 1_000_000,
        )
        // Every fix counts as signal for watchSignal, including fixes the filter later rejects.
        lastFixAt = SystemClock.elapsedRealtime()
        val accuracy = fix.accuracyM
        // A missing accuracy counts as WEAK. Example: if MAX_ACCURACY_M were 20, an accuracy of 15
        // would give OK and 25 would give WEAK.
        val gps = if (accuracy != null && accuracy <= TrackingConfig.MAX_ACCURACY_M) GpsState.OK else GpsState.WEAK
        TrackingState.update { copy(gps = gps, accuracyM = accuracy) }
        // The state is updated before filtering, so the screen still shows signal quality for
        // rejected fixes.
        if (!filter.accept(fix)) return
        scope.launch {
            writes.withLock { container.tracks.addPoint(active.id, fix) }
            // The counter goes up only after the write completes. Example: with a cadence of 20,
            // kicks happen at 20, 40 and so on.
            if (++stored % TrackingConfig.SYNC_EVERY_POINTS == 0) SyncScheduler.kickNow(this@TrackingService)
        }
    }

    /** Водитель завершил рейс: рейс закрывается сейчас, выгрузка толкается, сервис уходит. */
    private fun finish() {
        // The flag is set before updates are removed, so a fix already queued on the main thread
        // is dropped.
        finishing = true
        removeUpdates()
        scope.launch {
            // Taking the lock waits for any pending addPoint before the track is closed as not
            // interrupted.
            writes.withLock { container.tracks.finishActive(interrupted = false) }
            SyncScheduler.kickNow(this@TrackingService)
            TrackingState.update { copy(recording = false, gps = GpsState.SEARCHING, accuracyM = null) }
            // The ongoing notification is removed before the service stops itself.
            ServiceCompat.stopForeground(this@TrackingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Cancelling the scope ends the watchSignal loop.
     */
    override fun onDestroy() {
        removeUpdates()
        scope.cancel()
        // Запись кончилась не по кнопке водителя — напоминаем о прерванном рейсе.
        if (track != null && !finishing) notifyInterrupted()
        // The screen state is reset on every destruction path, whether the stop was normal or not.
        TrackingState.update { copy(recording = false, gps = GpsState.SEARCHING, accuracyM = null) }
        super.onDestroy()
    }

    /**
     * Posted on the alerts channel. Auto-cancel clears it once the driver taps it to open the app.
     */
    private fun notifyInterrupted() {
        val notification = NotificationCompat.Builder(this, Notifications.CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_bus)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentTitle(getString(R.string.notif_interrupted_title))
            .setContentText(getString(R.string.notif_interrupted_text))
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java)!!.notify(ID_INTERRUPTED, notification)
    }

    /**
     * The notification is ongoing, so the driver cannot swipe it away while recording.
     */
    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, Notifications.CHANNEL_TRACKING)
            .setSmallIcon(R.drawable.ic_stat_bus)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentTitle(getString(R.string.notif_tracking_title))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openApp())
            .build()

    /**
     * Both notifications share request code 0, so UPDATE_CURRENT makes them share one
     * PendingIntent. SINGLE_TOP reuses MainActivity if it is already on top.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        private const val ACTION_STOP = "tj.bus.driver.action.STOP_TRACKING"
        private const val ID_TRACKING = 1
        private const val ID_INTERRUPTED = 2

        // startForegroundService obliges the service to call startForeground soon, which begin
        // does first.
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
        }

        fun stop(context: Context) {
            // If the service is not running, this creates it, and finish still closes any active
            // track and kicks a sync.
            context.startService(Intent(context, TrackingService::class.java).setAction(ACTION_STOP))
        }
    }
}
