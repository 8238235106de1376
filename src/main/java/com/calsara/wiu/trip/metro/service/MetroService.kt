/*
 * Runs a foreground Android service that tracks a metro trip and keeps its notification current.
 * Location updates go into a TripManager, and the trip states it emits, together with route data
 * from RouteEvents, pass through updateProgress. That method redraws the ongoing notification,
 * alerts once when one station is left, and ends the trip when none are left. stopTrip tears the
 * subscriptions down, reports the recorded trip history under a fresh token, and then either hands
 * the result to a bound TripListener or posts an end-of-trip notification. Clients bind through
 * LocalBinder to reach the service, its trip states and its stop signal.
 */
package com.calsara.wiu.trip.metro.service

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.splashScreen.SplashScreenActivity
import ic.TripRecorder
import io.reactivex.rxkotlin.subscribeBy
import hc.LocationTracker
import history.TripHistory
import fc.RouteEvents
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import trip.TripManager
import station.StationResolver
import java.util.Locale
import java.util.UUID

class MetroService : Service() {
    private val binder = LocalBinder()
    private var stationsSubscription: Disposable? = null
    private var locationSubscription: Disposable? = null
    private var tripSubscription: Disposable? = null
    private var isRunning = false
    private var locationTracker: LocationTracker? = null
    private var tripManager: TripManager? = null
    private var tripStore: TripHistory? = null
    private var currentStation: TripManager.TripState? = null
    private var latestInfo: RouteEvents.RouteData? = null
    /**
     * Holds -1 whenever the remaining station count is unknown; handleTripInfo resets it to -1 and
     * updateProgress overwrites it.
     */
    private var stopsLeft = -1
    private val stationResolver = StationResolver()
    /**
     * These two flags keep each alert to one per trip. startTracking clears them, and once set
     * they stay true until the next startTracking.
     */
    private var nearDestinationNotified = false
    private var arrivedNotified = false
    /**
     * A BehaviorSubject replays its last value to late subscribers, so a client that binds after a
     * stop still receives true.
     */
    val stoppedSignal = BehaviorSubject.create<Boolean>()

    private var tripListener: TripListener? = null

    fun isRunning(): Boolean {
        return isRunning
    }

    fun getLatestInfo(): RouteEvents.RouteData? {
        return null
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * The same TripHistory instance is passed to TripManager and kept as tripStore, so stopTrip
     * reports and clears that same instance.
     */
    override fun onCreate() {
        super.onCreate()
        locationTracker = LocationTracker(this)
        val store = TripHistory()
        tripManager = TripManager(store, getCarrierName())
        tripStore = store
    }

    override fun onDestroy() {
        stationsSubscription?.dispose()
        locationSubscription?.dispose()
        tripSubscription?.dispose()
        locationTracker?.stop()
        cancelStationLookup()
        super.onDestroy()
    }

    /**
     * A stop action from the notification ends the trip with mode 4; any other start command
     * restarts tracking. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (ACTION_STOP_SERVICE == intent.action) {
            stopTrip(4)
        } else {
            startTracking()
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Calls made while the service is not running return at once, so repeated stops are no-ops.
     * The subscriptions are disposed first so that no further state can reach updateProgress while
     * the history is reported and cleared.
     */
    fun stopTrip(mode: Int) {
        if (!isRunning) {
            return
        }
        stationsSubscription?.dispose()
        locationSubscription?.dispose()
        tripSubscription?.dispose()
        locationTracker?.stop()
        isRunning = false
        currentStation = null
        // A new token is generated on every stop. The same value goes to the report and to the
        // listener or the end notification, which ties them together.
        val tripToken = UUID.randomUUID().toString()
        TripRecorder().report(
            tripStore?.entries(),
            getCarrierName(),
            latestInfo?.stop?.name ?: "",
            tripToken
        )
        tripStore?.clear()

        stopForeground(true)
        cancelStationLookup()
        // With a listener attached, any pending alert under id 5549 is cancelled and the listener
        // receives the result. Without one, the user is told through a notification that reuses id
        // 5549.
        if (tripListener != null) {
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(5549)
            tripListener?.onTripStopped(mode, tripToken)
        } else {
            showTripEndNotification(mode, tripToken)
        }

        tripManager?.reset()
        stoppedSignal.onNext(true)
    }

    fun setTripListener(tripListener: TripListener) {
        this.tripListener = tripListener
    }

    @SuppressLint("ApplySharedPref")
    fun showTripEndNotification(mode: Int, tripToken: String) {
        val arrivedNotificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, RedApplication.arrivalChannelId)
                .setColor(ContextCompat.getColor(this.applicationContext, R.color.transantiago_primary))
                .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
                .setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
        if (mode == 4) {
            arrivedNotificationBuilder
                .setContentTitle("Terminaste tu viaje")
                .setContentText("¿Cómo estuvo tu viaje en metro?")
        } else {
            arrivedNotificationBuilder
                .setContentTitle("Has llegado a tu destino")
                .setContentText("¿Cómo estuvo tu viaje en metro?")
        }
        val splashIntent = Intent(this, SplashScreenActivity::class.java)
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        arrivedNotificationBuilder.setContentIntent(
            buildActivityIntent(
                2,
                splashIntent
            )
        )
        RedApplication.getDefaultPreferences().edit().putInt("MODE_KEY", mode)
            .putString("TYPE_KEY", "TYPE_METRO")
            .putString("TRIP_TOKEN_KEY", tripToken).apply()
        val arrivedNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        arrivedNotificationManager.notify(
            5549,
            arrivedNotificationBuilder.build()
        )
    }

    fun clearTripListener() {
        tripListener = null
    }

    /**
     * Disposing the previous subscriptions first keeps a repeated start command from subscribing
     * twice. Locations go into tripManager, and each resulting state is stored in currentStation
     * before it drives updateProgress.
     */
    private fun startTracking() {
        locationTracker?.stop()
        stationsSubscription?.dispose()
        locationSubscription?.dispose()
        tripSubscription?.dispose()
        locationSubscription = locationTracker?.updates()?.subscribeBy { location -> tripManager?.setLocation(location) }
        tripSubscription = tripManager?.states()?.subscribeBy { state ->
            currentStation = state
            val stops = stationResolver.stopsLeft(state)
            val destinationName = stationResolver.destinationName()
            updateProgress(state, stops, destinationName)
        }
        nearDestinationNotified = false
        arrivedNotified = false
        // startForeground is called with a placeholder notification before any state arrives;
        // later updates reuse id 5548 and replace it.
        startForeground(5548, buildEmptyNotification(null).build())
        isRunning = true
        stationsSubscription = RouteEvents.getInstance().observe().subscribe { info ->
            handleTripInfo(
                info
            )
        }
    }

    /**
     * The stop is resolved asynchronously. The callback reads currentStation when it runs, not
     * when the route data arrived, so it uses the newest state. Route data without a stop sends a
     * null destination, which selects the empty notification.
     */
    private fun handleTripInfo(info: RouteEvents.RouteData) {
        latestInfo = info
        stopsLeft = -1
        val stop = info.stop
        if (stop != null) {
            stationResolver.resolve(stop) {
                val state = currentStation
                val destinationName = stationResolver.destinationName()
                if (state != null) {
                    val stops = stationResolver.stopsLeft(state)
                    updateProgress(state, stops, destinationName)
                } else {
                    updateProgress(null, -1, destinationName)
                }
            }
        } else {
            updateProgress(currentStation, -1, null)
        }
    }

    /**
     * Posts the count to RouteEvents with a time figure of twice the stops, for example 3 stops
     * give 6 "min". With an unknown count of -1 the event carries -1 and -2.
     */
    private fun updateProgress(state: TripManager.TripState?, stops: Int, destinationName: String?) {
        RouteEvents.getInstance().post(
            RouteEvents.StopEvent(stops, stops * 2, "min", R.plurals.stations)
        )
        // A known destination selects the full layout and a null one selects the empty layout.
        // Both reuse foreground id 5548, so the existing notification is updated rather than a new
        // one added.
        if (destinationName != null) {
            startForeground(5548, buildFullNotification(state, stops, destinationName).build())
        } else {
            startForeground(5548, buildEmptyNotification(state).build())
        }
        stopsLeft = stops
        // Heads-up when a single station is left, once per trip
        var notified = false
        if (stops == 1 && !nearDestinationNotified) {
            val notificationBuilder = NotificationCompat.Builder(this, RedApplication.arrivalChannelId)
                .setColor(ContextCompat.getColor(this.applicationContext, R.color.transantiago_primary))
                .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
                .setContentTitle("Llegando a destino")
                .setContentText("Queda una estación para llegar a tu destino")
                .setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            NotificationManagerCompat.from(this).notify(5549, notificationBuilder.build())
            notified = true
        }
        // The OR keeps the flag true once any call has set it, so later updates with stops == 1
        // stay silent.
        nearDestinationNotified = nearDestinationNotified || notified
        // Reaching zero stops ends the trip with mode 5. stopTrip sets isRunning to false, so a
        // further zero count in the same trip would return early in stopTrip anyway.
        if (stops == 0 && !arrivedNotified) {
            stopTrip(5)
            arrivedNotified = true
        }
    }

    /**
     * The current station name is shown when a state with a station exists; otherwise a
     * "searching" placeholder is shown. The "Definir destino" action carries the extra "Metadata"
     * = 2.
     */
    private fun buildEmptyNotification(state: TripManager.TripState?): NotificationCompat.Builder {
        val remoteViews = RemoteViews(
            this.packageName, R.layout.notification_metro_travel_empty
        )
        remoteViews.setTextViewText(
            R.id.plate, state?.station()?.name ?: "Buscando estación más cercana..."
        )
        val stopIntent = buildStopServiceIntent()
        val destinationIntent = buildSplashIntent()
        // Intent equality ignores extras, so this intent and summaryIntent get different request
        // codes (1 and 0). With FLAG_UPDATE_CURRENT and the same code they would resolve to one
        // PendingIntent.
        destinationIntent.putExtra("Metadata", 2)
        val summaryIntent = buildSplashIntent()
        val summaryBuilder = NotificationCompat.Builder(this, RedApplication.tripChannelId)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setColor(ContextCompat.getColor(this.applicationContext, R.color.transantiago_primary))
            .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
            .addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopIntent)
            .addAction(R.drawable.ic_arrow_forward_white_24px, "Definir destino", buildActivityIntent(1, destinationIntent))
            .setAutoCancel(true)
        summaryBuilder.setContentIntent(
            buildActivityIntent(
                0,
                summaryIntent
            )
        )
        return summaryBuilder
    }

    /**
     * Works like buildEmptyNotification but also shows the destination and the remaining count. It
     * uses request codes 4 and 5, which keep its PendingIntents apart from those of the empty
     * layout.
     */
    private fun buildFullNotification(
        state: TripManager.TripState?,
        stopsLeft: Int,
        destinationName: String?
    ): NotificationCompat.Builder {
        val remoteViews = RemoteViews(
            this.packageName, R.layout.notification_metro_travel_full
        )
        remoteViews.setTextViewText(R.id.destination_name, destinationName)
        // The plural form is chosen from stopsLeft even when it is -1, in which case the count
        // itself is replaced by "*" below.
        val unitsString = resources.getQuantityString(R.plurals.stations, stopsLeft)
        remoteViews.setTextViewText(R.id.station_plural, " $unitsString hasta: ")
        val station = state?.station()
        if (station != null) {
            remoteViews.setTextViewText(R.id.current_station, station.name)
            remoteViews.setTextViewText(R.id.stations_quantity, stopsLeft.toString())
        } else {
            remoteViews.setTextViewText(R.id.current_station, "Buscando estación más cercana...")
            remoteViews.setTextViewText(R.id.stations_quantity, "*")
        }
        val stopIntent = buildStopServiceIntent()
        val destinationIntent = buildSplashIntent()
        destinationIntent.putExtra("Metadata", 2)
        val summaryIntent = buildSplashIntent()
        val summaryBuilder = NotificationCompat.Builder(this, RedApplication.tripChannelId)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setColor(ContextCompat.getColor(this.applicationContext, R.color.transantiago_primary))
            .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
            .setVibrate(LongArray(1))
            .addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopIntent)
            .addAction(R.drawable.ic_arrow_forward_white_24px, "Cambiar destino", buildActivityIntent(4, destinationIntent))
            .setAutoCancel(true)
        summaryBuilder.setContentIntent(
            buildActivityIntent(
                5,
                summaryIntent
            )
        )
        return summaryBuilder
    }

    /**
     * An empty SIM operator name becomes "NoCarrier"; otherwise only the first character is
     * uppercased, so "abc" becomes "Abc".
     */
    private fun getCarrierName(): String {
        val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = manager.simOperatorName
        return if (carrierName.isEmpty()) {
            "NoCarrier"
        } else {
            carrierName.substring(0, 1).uppercase(Locale.getDefault()) + carrierName.substring(1)
        }
    }

    private fun buildActivityIntent(requestCode: Int, splashIntent: Intent): PendingIntent {
        val pendingIntent: PendingIntent
        // FLAG_IMMUTABLE only exists from API 23 (M) on, so older versions get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                splashIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                splashIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        return pendingIntent
    }

    private fun buildSplashIntent(): Intent {
        return Intent(
            this,
            SplashScreenActivity::class.java
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    /**
     * The resulting PendingIntent starts this service with ACTION_STOP_SERVICE, which
     * onStartCommand turns into stopTrip(4).
     */
    private fun buildStopServiceIntent(): PendingIntent? {
        var stopIntent = Intent(this, MetroService::class.java)
        stopIntent.action = ACTION_STOP_SERVICE
        var pendingStopIntent: PendingIntent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingStopIntent = PendingIntent.getService(
                this, 4,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            pendingStopIntent = PendingIntent.getService(
                this, 4,
                stopIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        return pendingStopIntent
    }

    fun cancelStationLookup() {
        stationResolver.cancel()
    }

    /**
     * Binding returns this binder, so callers in the same process reach the service instance
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun service(): MetroService {
            return this@MetroService
        }

        fun stoppedSignal(): Observable<Boolean>? {
            return stoppedSignal
        }

        /**
         * Returns null only while tripManager is null; otherwise it returns the same states stream
         * that startTracking subscribes to.
         */
        fun states(): Observable<TripManager.TripState>? {
            return tripManager?.states()
        }
    }

    interface TripListener {
        fun onTripStopped(mode: Int, tripToken: String)
    }

    companion object {
        private const val ACTION_STOP_SERVICE = "STOP_SERVICE_ACTION"
    }
}
