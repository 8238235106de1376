/*
 * A singleton that sends two fixed events through RedApplication.logEvent. logBusTrip adds the
 * bus's service name, or an empty string when it is null.
 */
package vb

import ab.Bus
import com.calsara.wiu.RedApplication

/** The trips' analytics events, sent through the app's event log. */
class AppEvents private constructor() {

    fun logTripEnd() = RedApplication.logEvent("event_trip_end", null)

    fun logBusTrip(bus: Bus) = RedApplication.logEvent("event_bus_trip", mapOf("Service" to bus.serviceName.orEmpty()))

    companion object {
        private val instance = AppEvents()

        // Lets Java callers write AppEvents.getInstance() without going through Companion.
        @JvmStatic
        fun getInstance() = instance
    }
}
