/*
 * Sends the trip's token, service, plate and direction to the server to open the trip, then
 * reports success or failure to the callback.
 */
package ic

import ab.Bus
import api.TripApi
import cb.ApiCaller
import cb.ApiClient
import retrofit2.Call
import retrofit2.Response

/** Opens the bus's trip on the server; a bus without a direction gets the one the server knows. */
class TripLoader(private val callback: Callback, private val bus: Bus?) {

    fun load() {
        val call = ApiClient.getInstance().create(TripApi::class.java)
            .openTrip(TripApi.TripStart(bus?.tripToken, bus?.serviceName, bus?.licensePlate, bus?.direction))
        ApiCaller().enqueue(call, object : retrofit2.Callback<TripApi.TripStart> {
            override fun onResponse(call: Call<TripApi.TripStart>, response: Response<TripApi.TripStart>) {
                val trip = response.body()
                // A status outside 200–299, or an empty body, counts as failure, just like a
                // network error.
                if (!response.isSuccessful || trip == null) {
                    callback.onFailure()
                    return
                }
                // The server's direction is taken only when the bus has none or a blank one. The
                // Bus object is changed in place, so everyone holding it sees the new direction.
                if (bus != null && bus.direction.isNullOrBlank()) {
                    bus.direction = trip.direction
                }
                callback.onSuccess()
            }

            override fun onFailure(call: Call<TripApi.TripStart>, t: Throwable) {
                callback.onFailure()
            }
        })
    }

    interface Callback {
        fun onSuccess()
        fun onFailure()
    }
}
