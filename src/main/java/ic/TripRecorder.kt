/*
 * Builds a trip-end message for either a bus trip, with its service and end reason, or a metro
 * trip, with its carrier and passed stations. Both go out through one shared send, answered by
 * BusService.ResponseCallback.
 */
package ic

import ab.Bus
import api.TripApi
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.trip.bus.service.BusService
import history.TripHistory

/** Tells the server how a trip ended; nothing waits for the answer. */
class TripRecorder {

    fun record(bus: Bus?, reason: Int, stopCode: String) =
        send(TripApi.TripEnd(bus?.tripToken, "BUS", stopCode, service = bus?.serviceName, reason = reason))

    fun report(entries: List<TripHistory.Entry>?, carrier: String, lastStop: String, tripToken: String) =
        send(TripApi.TripEnd(tripToken, "METRO", lastStop, carrier = carrier, stations = entries))

    private fun send(end: TripApi.TripEnd) =
        ApiCaller().enqueue(ApiClient.getInstance().create(TripApi::class.java).endTrip(end), BusService.ResponseCallback())
}
