package gc

import android.location.Location

/** A location fix of a trip; fromDevice tells a fix of the phone's own GPS. */
data class LocationUpdate(val location: Location, val fromDevice: Boolean)
