package com.calsara.wiu

import android.content.Intent
import android.os.Bundle
import com.calsara.wiu.pushNotifications.InboxActivity
import com.calsara.wiu.search.SearchActivity
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import tc.BaseActivity

/**
 * The home screen: the map, centred on the stop or the campaign it was started with (a marker
 * titled with its id), else on Santiago. "Metadata" 2 (set a destination) opens the search, "key"
 * (a push message tapped before the app was ready) the inbox.
 */
class MainActivity : BaseActivity() {

    override fun getScreenTitle(): String = getString(R.string.app_name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val extras = intent.extras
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

        if (savedInstanceState == null && intent.getIntExtra("Metadata", 0) == 2) {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        if (savedInstanceState == null && intent.hasExtra("key")) {
            startActivity(Intent(this, InboxActivity::class.java))
        }
    }
}
