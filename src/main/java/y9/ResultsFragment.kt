/*
 * Shows bus routes on a MapView built in code. When the map is ready, it draws every route from
 * the arguments, fits the camera to them, and then runs any stored request. showRoute and showStop
 * go through whenReady, which runs the action at once or stores it until the map is ready.
 */
package y9

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import c8.BusRoute
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * A service's routes on the map (argument "routes"): all of them at first, then the route or stop
 * asked for. A request that comes before the map is ready waits for it; only the last one is kept.
 */
class ResultsFragment : Fragment() {
    private var map: MapboxMap? = null
    /**
     * A second request made before the map is ready replaces the first.
     */
    private var pending: ((MapboxMap) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapView(requireContext()).also { it.getMapAsync(::onMapReady) }

    private fun onMapReady(map: MapboxMap) {
        this.map = map
        // A missing argument gives an empty list, so nothing is drawn and the camera does not
        // move.
        val routes = requireArguments().getParcelableArrayList<BusRoute>("routes").orEmpty()
        routes.forEach { map.addPolyline(line(it)) }
        // The camera moves only when there is geometry, because the bounds need points.
        routes.flatMap { it.geometry }.takeIf { it.isNotEmpty() }?.let {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(it).build(), PADDING))
        }
        pending?.invoke(map)
        pending = null
    }

    private fun whenReady(action: (MapboxMap) -> Unit) {
        map?.let(action) ?: run { pending = action }
    }

    /**
     * Clearing also removes the overview lines drawn at start, so only this route and its stop
     * markers remain.
     */
    fun showRoute(route: BusRoute) = whenReady { map ->
        map.clear()
        map.addPolyline(line(route))
        route.stops.forEach { map.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.name)) }
        // Stops are included in the bounds, so markers that lie off the line stay in view.
        val points = route.geometry + route.stops.map { LatLng(it.latitude, it.longitude) }
        if (points.isNotEmpty()) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), PADDING))
        }
    }

    /**
     * Keeps everything already drawn and only recentres on the point at zoom 17.
     */
    fun showStop(lat: Double, lon: Double) = whenReady { map ->
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 17.0))
    }

    private fun line(route: BusRoute) = PolylineOptions().addAll(route.geometry).color(Color.parseColor(route.color)).width(4f)

    private companion object {
        const val PADDING = 48
    }
}
