/*
 * Foreground service that passes device locations to TripShareManager while a trip is shared.
 * onStartCommand creates and starts a LocationTracker with this service as its listener, then
 * moves the service to the foreground with a notification; tapping that notification opens the
 * splash screen. Each location callback goes straight to TripShareManager.updateLocation. Bound
 * clients get the service instance through LocalBinder, so they can read isTracking and call
 * stopTracking. stopTracking drops the foreground notification and stops the tracker, and
 * onDestroy stops the tracker again.
 */
package com.calsara.wiu.security.shareTrip

import logging.Logger
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.splashScreen.SplashScreenActivity
import hc.LocationTracker
import hc.LocationUpdateListener
import vb.TripShareManager

class ShareTripService : Service(), LocationUpdateListener {

    companion object {}

    override fun onBind(intent: Intent): IBinder? = binder

    override fun onDestroy() {
        // The tracker may still be running if stopTracking was never called, so it is stopped here
        // too; the safe call covers a service that was never started.
        locationTracker?.stop()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        Logger.log("onLocationChanged")
        TripShareManager.getInstance().updateLocation(location)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        startTracking()
        // START_NOT_STICKY means the system won't recreate the service after killing it, so
        // tracking resumes only when something starts the service again.
        return Service.START_NOT_STICKY
    }

    ///////////////////////////////////////////////////////////////////////////
    // Location tracking
    ///////////////////////////////////////////////////////////////////////////

    private var tracking: Boolean = false
    /**
     * Kept as a field so both stopTracking and onDestroy can stop the same tracker.
     */
    private var locationTracker: LocationTracker? = null

    val isTracking: Boolean get() = tracking

    private fun startTracking() {
        locationTracker = LocationTracker(this)
        locationTracker?.start()

        tracking = true
        // The service must call startForeground with a notification once started for background
        // tracking; 5569 is the notification ID that stopForeground later removes.
        startForeground(5569, buildNotification().build())
    }

    fun stopTracking() {
        tracking = false
        // Passing true also removes the ongoing notification, not only the foreground status.
        stopForeground(true)
        locationTracker?.stop()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Wiring
    ///////////////////////////////////////////////////////////////////////////

    private val binder = LocalBinder()

    /**
     * Returning the service object directly works only for clients in the same process, as with
     * any local Binder.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ShareTripService = this@ShareTripService
    }

    private fun buildNotification(): NotificationCompat.Builder {
        val title = "Compartiendo viaje"
        val launchIntent = createLaunchIntent()
        // Uses tripChannelId, the channel SplashScreenActivity creates on Android O and later with
        // low importance and no vibration.
        return NotificationCompat.Builder(this, RedApplication.tripChannelId)
            .setColor(ContextCompat.getColor(
                applicationContext,
                R.color.transantiago_primary
            ))
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
            .setAutoCancel(true)
            .setContentIntent(createPendingIntent(0, launchIntent))
    }

    private fun createPendingIntent(
        requestCode: Int,
        intent: Intent
    ): PendingIntent {

        // FLAG_IMMUTABLE exists only from API 23, so older versions get just FLAG_UPDATE_CURRENT,
        // which replaces the extras of a matching existing PendingIntent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    private fun createLaunchIntent(): Intent {
        val intent = Intent(this, SplashScreenActivity::class.java)
        // NEW_TASK lets the splash screen open in a task of its own when launched from the
        // notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return intent
    }
}
