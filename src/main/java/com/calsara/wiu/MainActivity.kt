/*
 * Home screen Activity. onCreate points the map camera using the launch extras, then handles two
 * hand-offs: a request to pick a destination, and a stop brought back by that search. The
 * companion flag choosingDestination outlives any one instance, linking the launch that opened
 * SearchActivity to the later launch that returns the stop. setDestination then posts the
 * destination on RouteEvents, binding to BusService for bus stops.
 */
package com.calsara.wiu

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.pushNotifications.InboxActivity
import com.calsara.wiu.search.SearchActivity
import com.calsara.wiu.trip.bus.service.BusDirections
import com.calsara.wiu.trip.bus.service.BusService
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import fc.RouteEvents
import k9.Stop
import tc.BaseActivity

/**
 * The home screen: the map, centred on the stop or the campaign it was started with (a marker
 * titled with its id), else on Santiago. "Metadata" 2 (set a destination) opens the search, and the
 * stop it hands back becomes the trip's destination; "key" (a push message tapped before the app was
 * ready) opens the inbox.
 */
class MainActivity : BaseActivity() {

    override fun getScreenTitle(): String = getString(R.string.app_name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val extras = intent.extras
        // This is the first key prefix whose Id extra is present. For example, a set
        // busStopParamId makes place "busStopParam", and the coordinates then come from
        // busStopParamLat and busStopParamLon.
        val place = listOf("busStopParam", "campaignParam").firstOrNull { extras?.get(it + "Id") != null }
        findViewById<MapView>(R.id.map).getMapAsync { map ->
            if (place == null) {
                map.cameraPosition = CameraPosition.Builder().target(LatLng(-33.4489, -70.6693)).zoom(12.0).build()
            } else {
                val target = LatLng(intent.getDoubleExtra(place + "Lat", Double.NaN), intent.getDoubleExtra(place + "Lon", Double.NaN))
                map.cameraPosition = CameraPosition.Builder().target(target).zoom(16.0).build()
                map.addMarker(MarkerOptions().position(target).title(extras?.get(place + "Id")?.toString()))
            }
        }

        // The savedInstanceState == null check stops recreation, such as rotation, from launching
        // the search (or the inbox below) a second time.
        if (savedInstanceState == null && intent.getIntExtra("Metadata", 0) == 2) {
            choosingDestination = true
            startActivity(Intent(this, SearchActivity::class.java))
        }
        // Acts only on a stop launch that arrives after the flag was set. Clearing the flag first
        // means a later stop launch is not taken as a destination.
        if (choosingDestination && place == "busStopParam") {
            choosingDestination = false
            // A code with no matching stop gives null, and nothing is posted.
            AppDatabase.getDatabase(this).stopDao.getByCode(extras?.getString("busStopParamId").orEmpty())?.let { setDestination(it) }
        }
        if (savedInstanceState == null && intent.hasExtra("key")) {
            startActivity(Intent(this, InboxActivity::class.java))
        }
    }

    /** Posts the trip's destination: a station as it is (metro), a stop with the route of the trip's bus. */
    private fun setDestination(stop: Stop) {
        if (stop.mode == 1) {
            RouteEvents.getInstance().post(RouteEvents.RouteData(stop, null))
            return
        }
        // Flags 0 means no auto-create: the connection only fires when BusService is already
        // running.
        bindService(Intent(this, BusService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as? BusService.LocalBinder)?.service?.busFetched?.let { bus ->
                    RouteEvents.getInstance().post(RouteEvents.RouteData(stop, BusDirections.routeStops(bus)))
                }
                // Unbinds after the first connection, so the route is read once from busFetched.
                // With no fetched bus, nothing is posted.
                unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }, 0)
    }

    companion object {
        /** Set while the search chooses the trip's destination ("Metadata" 2). */
        private var choosingDestination = false
    }
}
