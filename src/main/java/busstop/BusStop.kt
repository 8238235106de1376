/*
 * Wraps a Stop so it crosses a Parcel as JSON, like the ab models.
 */
package busstop

import ab.JsonParcelable
import ab.jsonCreator
import k9.Stop

/** A metro station (or stop) as the station screen receives it. */
class BusStop(val stop: Stop) : JsonParcelable() {

    companion object {
        @JvmField
        val CREATOR = jsonCreator<BusStop>()
    }
}
