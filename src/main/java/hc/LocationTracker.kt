/*
 * Listens to the GPS provider and forwards each reading two ways: to the context when it
 * implements LocationUpdateListener, and to one subject shared by every updates() subscriber.
 * start asks for every update, with no minimum time or distance, on the context's main looper, and
 * only when the fine location permission is granted. stop removes the registration.
 */
package hc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The device's GPS fixes, once the fine location permission is granted: handed to the context when
 * it is a LocationUpdateListener, and to the subscribers of updates().
 */
class LocationTracker(private val context: Context) : LocationListener {
    private val listener = context as? LocationUpdateListener
    private val fixes = PublishSubject.create<Location>()
    private val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, context.mainLooper)
        }
    }

    fun stop() {
        manager.removeUpdates(this)
    }

    /** The same fixes; subscribing starts the tracking. */
    fun updates(): Observable<Location> = fixes.doOnSubscribe { start() }

    override fun onLocationChanged(location: Location) {
        listener?.onLocationChanged(location)
        fixes.onNext(location)
    }
}
