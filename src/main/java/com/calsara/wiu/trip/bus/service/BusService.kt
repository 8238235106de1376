/*
 * Runs a foreground service that follows one bus trip at a time. startTrip stores the Bus, shows
 * an ongoing notification under id 5547 and loads the trip, then starts location tracking and a
 * TripController. Each fix goes to both the controller and a RouteTracker. Route data from
 * RouteEvents gives the tracker its target stop, and the tracker calls onStopApproaching to update
 * the notification and post alerts under id 5548. onBusDataUpdated asks BusDirections whether to
 * end the trip. stopTrip records the trip, tears down tracking and either hands the result to a
 * bound StatusListener or posts a finish notification.
 */
package com.calsara.wiu.trip.bus.service

import ab.Bus
import logging.Logger
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.splashScreen.SplashScreenActivity
import fb.DirectionsApi
import fc.RouteEvents
import fc.RouteTracker
import gc.LocationUpdate
import gc.TripController
import hc.LocationTracker
import hc.LocationUpdateListener
import ic.TripLoader
import ic.TripRecorder
import k9.Stop
import io.reactivex.disposables.Disposable
import vb.AppEvents
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BusService : Service(), LocationUpdateListener, TripController.Listener, RouteTracker.Listener {

    /**
     * Created only when TripLoader succeeds, so it stays null before a trip and when loading
     * fails.
     */
    private var locationTracker: LocationTracker? = null
    private var tripController: TripController? = null
    private var busDirections: BusDirections? = null
    /**
     * Latest route data from RouteEvents; stopTrip reads its stop code for the trip record before
     * clearing it.
     */
    private var locationState: RouteEvents.RouteData? = null
    /**
     * The stop count last shown in the ongoing notification. -1 means none yet, so the first real
     * count, even 0, always differs and is handled.
     */
    private var lastStopsLeft = -1
    private var currentBus: Bus? = null
    private var lastLocation: Location? = null
    /**
     * Counts onBusDataUpdated calls that arrive with no busDirections; startTrip sets it back to
     * 0.
     */
    private var retryCount: Int = 0
    /**
     * Per-trip alert guards, each set when its alert fires; startTrip clears all three, stopTrip
     * clears only oneStopNotified.
     */
    private var oneStopNotified = false
    private var finalStopNotified = false
    private var destinationNotified = false
    private var statusListener: StatusListener? = null
    /**
     * One tracker serves every trip; it is reset rather than replaced when a trip ends or the
     * notification is refreshed.
     */
    private val routeTracker = RouteTracker()

    /**
     * The RouteEvents subscription made in startTrip, disposed in stopTrip and onDestroy.
     */
    private var subscription: Disposable? = null

    private val binder = LocalBinder()


    val currentState: RouteEvents.RouteData?
        get() = locationState

    /**
     * Every bind gets the same LocalBinder, which hands back this service instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * When set, stopTrip calls onNotificationReset and then onTripEnded with the ended bus and
     * reason code instead of posting its own finish notification.
     */
    interface StatusListener {
        fun onNotificationReset()
        fun onTripEnded(currentBus: Bus?, mode: Int)
    }

    override fun onDestroy() {
        currentBus = null
        locationTracker?.stop()
        subscription?.dispose()
        super.onDestroy()
    }


    /**
     * The fix is kept in lastLocation so onTripLocationReady can replay it against a newly set
     * target stop.
     */
    override fun onLocationChanged(location: Location) {
        Logger.log("onLocationChanged")
        tripController?.addLocation(LocationUpdate(location, true))
        routeTracker.updateLocation(location)
        lastLocation = location
    }

    /**
     * While a trip is active, the plain bus notification replaces any stop-count view under id
     * 5547; the route tracker is reset even with no trip.
     */
    fun refreshNotification() {
        when (currentBus) {
            null -> {

            }
            else -> {
                startForeground(5547, buildBusNotification(currentBus!!).build())
            }
        }
        routeTracker.reset()
    }

    private fun buildBusNotification(currentBus: Bus): NotificationCompat.Builder {
        val remoteViews = RemoteViews(packageName, R.layout.notification_travel_empty)
        remoteViews.setTextViewText(R.id.service, currentBus.serviceName)
        // The plate value "DUMMYLPT" is shown as "Sin patente"; any other plate is shown as is
        // after a dash.
        remoteViews.setTextViewText(R.id.plate, " - " + if ("DUMMYLPT" == currentBus.licensePlate) "Sin patente" else currentBus.licensePlate)
        val splashIntent = createSplashIntent()
        val stopServiceIntent = createStopServiceIntent()
        // This separate intent carries "Metadata" 2 and uses request code 1 while the content
        // intent uses 0, so the two PendingIntents stay distinct and FLAG_UPDATE_CURRENT on one
        // does not overwrite the other's extras.
        val defineDestinationIntent = createSplashIntent()
        defineDestinationIntent.putExtra("Metadata", 2)
        return NotificationCompat.Builder(this, RedApplication.tripChannelId)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
                .setColor(ContextCompat.getColor(applicationContext, R.color.transantiago_primary))
                .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
                .addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopServiceIntent)
                .addAction(R.drawable.ic_arrow_forward_white_24px, "Definir destino", createActivityIntent(1, defineDestinationIntent))
                .setAutoCancel(true).setContentIntent(createActivityIntent(0, splashIntent))
    }

    /**
     * Same actions as buildBusNotification, with request codes 4 and 5 and a layout showing the
     * next stop's code, name and remaining count.
     */
    private fun buildStopNotification(nextStop: Stop, stopsLeft: Int): NotificationCompat.Builder {
        val remoteViews = RemoteViews(packageName, R.layout.notification_travel_full)
        remoteViews.setTextViewText(R.id.stop_code, nextStop.code)
        remoteViews.setTextViewText(R.id.stations_quantity, stopsLeft.toString())
        remoteViews.setTextViewText(R.id.stop_name, nextStop.name)
        // The plural form follows stopsLeft, e.g. 1 picks the singular form and 3 the plural.
        val stopsPlural = resources.getQuantityString(R.plurals.stops, stopsLeft)
        remoteViews.setTextViewText(R.id.station_plural, " $stopsPlural hasta: ")
        val splashIntent = createSplashIntent()
        val stopServiceIntent = createStopServiceIntent()
        val defineDestinationIntent = createSplashIntent()
        defineDestinationIntent.putExtra("Metadata", 2)
        return NotificationCompat.Builder(this, RedApplication.tripChannelId)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
                .setColor(ContextCompat.getColor(applicationContext, R.color.transantiago_primary))
                .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
                .addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopServiceIntent)
                .addAction(R.drawable.ic_arrow_forward_white_24px, "Cambiar destino", createActivityIntent(4, defineDestinationIntent))
                .setAutoCancel(true).setContentIntent(createActivityIntent(5, splashIntent))
    }

    /**
     * From API 23 (M) the PendingIntent is also made immutable; older versions get only
     * FLAG_UPDATE_CURRENT.
     */
    private fun createActivityIntent(requestCode: Int, intent: Intent): PendingIntent? {
        val pendingIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return pendingIntent
    }

    private fun createSplashIntent(): Intent {
        val splash = Intent(this, SplashScreenActivity::class.java)
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return splash
    }


    /**
     * Sends STOP_SERVICE_ACTION back to this service, where onStartCommand turns it into
     * stopTrip(0), the user-ended reason.
     */
    private fun createStopServiceIntent(): PendingIntent? {
        val stopServiceIntent = Intent(this, BusService::class.java)
        stopServiceIntent.action = STOP_SERVICE_ACTION
        val pendingIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getService(this, 4, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pendingIntent = PendingIntent.getService(this, 4, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return pendingIntent
    }

    /**
     * The stop action is checked before a "Bus" extra, and an intent with neither does nothing.
     * START_NOT_STICKY means a killed service is not recreated just to resume a trip.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (STOP_SERVICE_ACTION == intent.action) {
            stopTrip(0)
        } else if (intent.hasExtra("Bus")) {
            startTrip(intent.getParcelableExtra<Parcelable>("Bus") as Bus)
        }
        return Service.START_NOT_STICKY
    }

    // reason: 0 ended by the user, 1 no direction data, 3 destination reached
    private fun stopTrip(reason: Int) {
        // The trip is recorded from currentBus and locationState before they are cleared, with an
        // empty stop code when no route stop is known. The bus is kept in a local so the listener
        // or the finish notification still receives it.
        oneStopNotified = false
        tripController?.stop()
        val recorder = TripRecorder()
        recorder.record(currentBus, reason, locationState?.stop?.code
                ?: "")
        AppEvents.getInstance().logTripEnd()
        locationTracker?.stop()
        tripController = null
        busDirections = null
        locationState = null
        stopForeground(true)
        val bus = currentBus
        currentBus = null
        // With a listener, the alert under id 5548 is cancelled and the listener handles the end.
        // With none, notifyTripFinished posts under that same id.
        if (statusListener != null) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(5548)
            statusListener?.onNotificationReset()
            statusListener?.onTripEnded(bus, reason)
        } else {
            notifyTripEnded(bus, reason)
        }
        stopSelf()
        subscription?.dispose()
        subscription = null
        routeTracker.reset()
    }

    /**
     * A null bus, as when stopTrip runs with no trip active, posts nothing.
     */
    private fun notifyTripEnded(bus: Bus?, reason: Int) {
        if (bus == null) {
            return
        }
        notifyTripFinished(bus.serviceName, bus.tripToken, reason)
    }


    val isTripActive: Boolean
        get() = this.currentBus != null

    val busFetched: Bus?
        get() = currentBus

    fun setStatusListener(listener: StatusListener) {
        this.statusListener = listener
    }

    fun clearStatusListener() {
        this.statusListener = null
    }

    /**
     * busDirections is replaced before the request is sent and the callback ignores the response,
     * so onBusDataUpdated evaluates it whether or not the request succeeds.
     */
    fun loadBusDirections(serverSentBus: Bus) {
        val api = DirectionsApi()
        busDirections = BusDirections(serverSentBus)
        api.sendDirection(serverSentBus.tripToken, serverSentBus.direction, ResponseCallback())
        AppEvents.getInstance().logBusTrip(serverSentBus)
    }

    /**
     * A route update without a stop resets lastStopsLeft, so the next stop event is handled again.
     * With a stop, the last known location is replayed so the tracker does not wait for the next
     * fix.
     */
    private fun onTripLocationReady(routeData: RouteEvents.RouteData) {
        locationState = routeData
        val stopState = routeData.stop
        if (stopState == null) {
            lastStopsLeft = -1
        } else {
            routeTracker.setTarget(stopState, routeData.route, this)
            if (lastLocation != null) {
                routeTracker.updateLocation(lastLocation!!)
            }
        }
    }

    /**
     * Only the direction is copied onto the trip's bus before it is resent; with no active trip
     * nothing happens.
     */
    fun updateCurrentBus(bus: Bus) {
        currentBus?.direction = bus.direction
        currentBus?.let { loadBusDirections(it) }
    }

    /**
     * Without directions, ten updates only raise retryCount; the eleventh finds it at 10 and ends
     * the trip with reason 1. This happens when the bus had no direction, since startTrip then
     * skips loadBusDirections.
     */
    override fun onBusDataUpdated(currentPosition: Int, data: List<LocationUpdate>) {
        if (busDirections == null) {
            // give up after repeated updates without direction data
            if (retryCount < 10) {
                retryCount++
            } else {
                Log.d("OnBusService", "null direction purge")
                stopTrip(1)
            }
            return
        }
        // The pair's first value says whether to end the trip, and its second is the reason code
        // passed to stopTrip.
        val info = busDirections?.evaluate(currentPosition, data)
        if (info!!.first) {
            Log.d("OnBusService", "shouldPurge")
            stopTrip(info.second)
        }
    }


    override fun onStopApproaching(stopsLeft: Int, stop: Stop, distance: Float) {
        // The stop event is posted on every call, before any preference or repeat check.
        RouteEvents.getInstance().post(RouteEvents.StopEvent(stopsLeft, distance, "mts", R.plurals.stops))
        val preferences = RedApplication.getDefaultPreferences()
        // Both alert preferences count as on when never set.
        val notifyDistance = preferences.getBoolean(getString(R.string.travel_preference_distance), true)
        val notifyStops = preferences.getBoolean(getString(R.string.travel_preference_stops), true)
        // Fires at most once per trip, on the first call under 300 with the preference on; e.g.
        // 280 alerts and a later 150 does not.
        if (distance < 300 && !destinationNotified && notifyDistance) {
            destinationNotified = true
            val builder = NotificationCompat.Builder(this, RedApplication.arrivalChannelId)
                    .setColor(ContextCompat.getColor(applicationContext, R.color.transantiago_primary))
                    .setSmallIcon(R.drawable.ic_stat_icon_app_blanco).setContentTitle("Llegando a destino")
                    .setContentText("Quedan 300.0 mts para llegar a tu destino")
                    .setVibrate(longArrayOf(200, 500, 200, 500, 200, 500)).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            val notificationCompat = NotificationManagerCompat.from(this)
            // Alerts share id 5548, so a newer one replaces the one shown.
            notificationCompat.notify(5548, builder.build())
        }
        // Repeated events for the same count stop here. Only the distance alert above runs on
        // every call.
        if (lastStopsLeft == stopsLeft) {
            return
        }
        lastStopsLeft = stopsLeft

        // 0 stops left is the destination. For example, 1 shows "1"
        // with the singular plural form and triggers the one-stop alert.
        startForeground(5547, buildStopNotification(stop, stopsLeft).build())

        // The one-stop alert fires once, and only when the stops preference is on.
        if (stopsLeft == 1) {
            if (!oneStopNotified && notifyStops) {
                val builder = NotificationCompat.Builder(this, RedApplication.arrivalChannelId)
                        .setColor(ContextCompat.getColor(applicationContext, R.color.transantiago_primary))
                        .setSmallIcon(R.drawable.ic_stat_icon_app_blanco).setContentTitle("Llegando a destino")
                        .setContentText("Queda un paradero para llegar a tu destino")
                        .setVibrate(longArrayOf(200, 500, 200, 500, 200, 500)).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                val notificationCompat = NotificationManagerCompat.from(this)
                notificationCompat.notify(5548, builder.build())
                oneStopNotified = true
            }
        }

        if (stopsLeft == 0) {
            if (!finalStopNotified) {
                // stopTrip does not reset finalStopNotified. It stays true until startTrip clears
                // it, which blocks a second end on later events with 0 left.
                stopTrip(3)
                finalStopNotified = true
            }

        }

    }

    /**
     * Bound clients use this to reach the service instance and call its public methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: BusService
            get() = this@BusService
    }

    class ResponseCallback : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
    }

    @SuppressLint("ApplySharedPref")
    fun notifyTripFinished(serviceName: String?, tripToken: String?, mode: Int) {
        val notification = NotificationCompat.Builder(this, RedApplication.arrivalChannelId)
                .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
                .setColor(ContextCompat.getColor(applicationContext, R.color.transantiago_primary))
                .setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
        when (mode) {
            0 -> {
                notification.setContentTitle("Terminaste tu viaje")
                notification.setContentText("¿Cómo estuvo tu viaje en el servicio $serviceName?")
            }
            2 -> {
                notification.setContentTitle("Hemos finalizado tu viaje")
                notification.setContentText("Debes estar cerca del bus")
            }
            1 -> {
                notification.setContentTitle("Hemos finalizado tu viaje")
                notification.setContentText("Debes estar cerca del bus")
            }
            else -> {
                notification.setContentTitle("Has llegado a tu destino")
                notification.setContentText("¿Cómo estuvo tu viaje en el servicio $serviceName?")
            }
        }
        val splash = Intent(this, SplashScreenActivity::class.java)
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notification.setContentIntent(createActivityIntent(2, splash))
        RedApplication.getDefaultPreferences()
                .edit()
                .putString(BUS_TO_EVALUATE_SERVICE_KEY, serviceName)
                .putInt("MODE_KEY", mode)
                .putString("TYPE_KEY", "TYPE_BUS")
                .putString("TRIP_TOKEN_KEY", tripToken)
                .apply()
        Log.d("OnBusService", "Saving validation data")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(5548, notification.build())
    }

    private fun startTrip(bus: Bus?) {
        // The alert flags and the retry count are per trip, so they are cleared before anything can
        // notify.
        retryCount = 0
        finalStopNotified = false
        oneStopNotified = false
        destinationNotified = false
        this.currentBus = bus
        if (bus != null) {
            bus.tripCount = bus.tripCount + 1
        }
        lastStopsLeft = -1
        // The id 5547 replaces any earlier ongoing notification.
        startForeground(5547, buildBusNotification(bus!!).build())
        if (statusListener != null) {
            statusListener?.onNotificationReset()
        }
        // Tracking and the controller start only after TripLoader succeeds with the bus just
        // stored in currentBus.
        TripLoader(object : TripLoader.Callback {
            override fun onSuccess() {
                locationTracker = LocationTracker(this@BusService)
                locationTracker?.start()
                tripController = TripController(bus, this@BusService)
                tripController?.start()
                // With no direction, busDirections stays null and onBusDataUpdated's retry count
                // later ends the trip.
                if (bus.direction.isNullOrEmpty()) {
                    AppEvents.getInstance().logBusTrip(bus)
                    return
                }
                loadBusDirections(bus)
            }

            // A trip that cannot be opened has nothing to follow, and ends as one without direction
            // data.
            override fun onFailure() {
                stopTrip(1)
            }

        }, currentBus).load()

        subscription = RouteEvents.getInstance().observe().subscribe { routeData ->
            onTripLocationReady(routeData)
        }
    }

    /**
     * STOP_SERVICE_ACTION is matched in onStartCommand, and notifyTripFinished stores the service
     * name under BUS_TO_EVALUATE_SERVICE_KEY.
     */
    companion object {
        const val STOP_SERVICE_ACTION = "STOP_SERVICE_ACTION"
        const val BUS_TO_EVALUATE_SERVICE_KEY = "BUS_TO_EVALUATE_SERVICE_KEY"
    }
}
