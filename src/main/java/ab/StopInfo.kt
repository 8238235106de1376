/*
 * A stop's live state from the server, parcelled as JSON; events is a second name for reports.
 */
package ab

import c8.Service
import k9.Route

/** What the server knows about a stop now: buses on their way, its services, lines, reports, alerts. */
class StopInfo(
    val busList: ArrayList<Bus> = ArrayList(),
    val routeInfo: ArrayList<Service> = ArrayList(),
    val schedules: ArrayList<Route> = ArrayList(),
    var reports: ArrayList<EventGroup> = ArrayList(),
    val alerts: ArrayList<String> = ArrayList()
) : JsonParcelable() {

    var events: ArrayList<EventGroup>
        get() = reports
        set(value) {
            // The setter replaces reports, so both names always give the same list.
            reports = value
        }

    companion object {
        @JvmField
        val CREATOR = jsonCreator<StopInfo>()
    }
}
