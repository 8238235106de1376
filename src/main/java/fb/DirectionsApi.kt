/*
 * Reports a trip's direction to the server asynchronously.
 */
package fb

import api.TripApi
import cb.ApiCaller
import cb.ApiClient
import okhttp3.ResponseBody
import retrofit2.Callback

/** Tells the server the direction of a bus trip. */
class DirectionsApi {

    /**
     * The direction is wrapped in TripApi.DirectionBody, and the result goes to the caller's
     * callback.
     */
    fun sendDirection(tripToken: String?, direction: String?, callback: Callback<ResponseBody>) =
        ApiCaller().enqueue(ApiClient.getInstance().create(TripApi::class.java)
            .sendDirection(tripToken, TripApi.DirectionBody(direction)), callback)
}
