/*
 * Computes stops left and distance to a target stop.
 */
package fc

import android.location.Location
import k9.Stop
import kotlin.math.max

/** Tells at each fix how many stops of the route are left to the target stop, and how far it is. */
class RouteTracker {
    private var target: Stop? = null
    private var route: List<Stop> = emptyList()
    private var listener: Listener? = null

    fun setTarget(stop: Stop, route: List<Stop>?, listener: Listener) {
        target = stop
        // A null route becomes empty, so later updates are ignored until setTarget is called
        // again.
        this.route = route ?: emptyList()
        this.listener = listener
    }

    fun updateLocation(location: Location) {
        val stop = target ?: return
        // Updates are ignored when the target is not on the route.
        val targetIndex = route.indexOfFirst { it.code == stop.code }
        if (targetIndex < 0) return
        // The !! cannot throw here, because a target index of zero or more means the route is not
        // empty.
        val nearestIndex = route.indices.minByOrNull { location.metresTo(route[it]) }!!
        // For example, target index 7 and nearest index 4 give 3 stops left. Past the target, the
        // result clamps to 0.
        listener?.onStopApproaching(max(targetIndex - nearestIndex, 0), stop, location.metresTo(stop))
    }

    fun reset() {
        target = null
        route = emptyList()
        listener = null
    }

    interface Listener {
        fun onStopApproaching(stopsLeft: Int, stop: Stop, distance: Float)
    }
}

/** Metres from this fix to the stop. */
fun Location.metresTo(stop: Stop): Float {
    val result = FloatArray(1)
    // Android writes the distance in metres to result[0].
    Location.distanceBetween(latitude, longitude, stop.latitude, stop.longitude, result)
    return result[0]
}
