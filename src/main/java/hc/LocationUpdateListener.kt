/*
 * Implemented by a context to receive each reading a LocationTracker gets.
 */
package hc

import android.location.Location

/** Receives the device's location fixes from a LocationTracker. */
interface LocationUpdateListener {
    fun onLocationChanged(location: Location)
}
