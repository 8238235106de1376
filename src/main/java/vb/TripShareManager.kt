/*
 * A singleton that shares the current trip. startSharing is a cold Single: each subscription opens
 * a new server session, then, on the main thread, saves its id, starts ShareTripService and emits
 * the session URL. updateLocation sends each fix under the saved id and drops it while no session
 * exists. Nothing in this class clears the id, so isSharing stays true once a session has opened.
 */
package vb

import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import api.TripApi
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.RedApplication
import com.calsara.wiu.security.shareTrip.ShareTripService
import com.calsara.wiu.trip.bus.service.BusService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/** The trip shared with others: a session opened on the server, then every fix sent to it. */
class TripShareManager private constructor() {
    private var shareId: String? = null

    /**
     * A getter, so each access builds a new Retrofit proxy from the shared client.
     */
    private val api get() = ApiClient.getInstance().create(TripApi::class.java)

    fun isSharing() = shareId != null

    /** Opens the session and starts ShareTripService; emits the session's address. */
    fun startSharing(): Single<String> = Single.fromCallable {
        // The call blocks, which is why the callable runs on the io scheduler.
        val response = api.startShare().execute()
        // A non-success status or an empty body becomes an IOException, which reaches the
        // subscriber as an error and leaves shareId unset.
        response.body()?.takeIf { response.isSuccessful } ?: throw IOException("share: ${response.code()}")
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map { session ->
        shareId = session.id
        // This runs on the main thread, after shareId is saved, so the service starts only once a
        // session exists.
        val context = RedApplication.getAppContext()
        // Started as a foreground service so that sharing can go on while the app is in the
        // background.
        ContextCompat.startForegroundService(context, Intent(context, ShareTripService::class.java))
        session.url
    }

    fun updateLocation(location: Location) {
        // Fixes before a session opens are dropped, not queued.
        val id = shareId ?: return
        // Each fix is sent on its own with its coordinates and time, and
        // BusService.ResponseCallback handles the reply.
        ApiCaller().enqueue(api.sendLocation(id, TripApi.SharePoint(location.latitude, location.longitude, location.time)),
            BusService.ResponseCallback())
    }

    companion object {
        private val instance = TripShareManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
