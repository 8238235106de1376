/*
 * Draws one PlannedRoute at a time on a Mapbox map. showRoute draws at once when the map is ready
 * and otherwise stores the route, which the getMapAsync callback then draws. Each draw clears the
 * map, adds one polyline per leg, marks the first and last points, moves the camera and updates
 * the summary text. The host activity must implement Listener, and the arrow buttons only forward
 * to it.
 */
package y9

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import pb.PlannedRoute

/**
 * One planner option on the map: a line per leg (walking grey, a bus in its colour), markers at
 * both ends and its summary, with buttons to the previous and next options. An option shown before
 * the map is ready waits for it.
 */
class MapFragment : Fragment() {
    interface Listener {
        fun previousRoute()

        fun nextRoute()
    }

    private var listener: Listener? = null
    private var map: MapboxMap? = null
    /**
     * Only the latest route shown before the map is ready is kept.
     */
    private var pending: PlannedRoute? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Listener fails here with ClassCastException.
        listener = context as Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_planner_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.previous_button).setOnClickListener { listener?.previousRoute() }
        view.findViewById<View>(R.id.next_button).setOnClickListener { listener?.nextRoute() }
        view.findViewById<MapView>(R.id.map_view).getMapAsync { map ->
            this.map = map
            pending?.let { draw(map, it) }
            // Cleared so the route is not drawn a second time.
            pending = null
        }
    }

    fun showRoute(route: PlannedRoute) {
        map?.let { draw(it, route) } ?: run { pending = route }
    }

    private fun draw(map: MapboxMap, route: PlannedRoute) {
        // Removes the previous route's lines and markers.
        map.clear()
        // Each point is a pair read as latitude then longitude. A BUS leg's color must be a string
        // Color.parseColor accepts.
        route.legs.forEach { leg ->
            map.addPolyline(
                PolylineOptions().addAll(leg.points.map { LatLng(it[0], it[1]) })
                    .color(if (leg.mode == "BUS") Color.parseColor(leg.color) else Color.GRAY).width(4f)
            )
        }
        // The points of all legs in order, so the first point is where the route starts and the
        // last is where it ends.
        val points = route.legs.flatMap { leg -> leg.points.map { LatLng(it[0], it[1]) } }
        if (points.isNotEmpty()) {
            // Having at least one point means there is at least one leg, so first() and last() on
            // legs cannot fail here.
            map.addMarker(MarkerOptions().position(points.first()).title(route.legs.first().from))
            map.addMarker(MarkerOptions().position(points.last()).title(route.legs.last().to))
            val bounds = LatLngBounds.Builder().includes(points).build()
            // When all points are the same one, there is no extent to fit, so the camera centres
            // on it at zoom 16. Otherwise the camera fits all points with 48 px of padding.
            map.moveCamera(
                if (points.distinct().size == 1) CameraUpdateFactory.newLatLngZoom(points.first(), 16.0)
                else CameraUpdateFactory.newLatLngBounds(bounds, 48)
            )
        }
        // view is null once the fragment's view is gone; the map is still drawn but the summary is
        // skipped.
        view?.findViewById<TextView>(R.id.route_summary)?.text = "${route.durationText()} · ${route.legsText()}"
    }
}
