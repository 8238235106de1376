/*
 * Retrofit interface for trip and location-sharing calls; the nested classes are the bodies sent
 * and received.
 */
package api

import history.TripHistory
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/** The server's trips: bus trips opened and given a direction, bus and metro trips ended, shared trips. */
interface TripApi {

    @POST("trips")
    fun openTrip(@Body trip: TripStart): Call<TripStart>

    @POST("trips/{token}/direction")
    fun sendDirection(@Path("token") token: String?, @Body direction: DirectionBody): Call<ResponseBody>

    /**
     * Bus and metro trips end at this one endpoint; TripEnd's type tells them apart.
     */
    @POST("trips/end")
    fun endTrip(@Body end: TripEnd): Call<ResponseBody>

    /**
     * sendLocation takes the session's id in its path.
     */
    @POST("share")
    fun startShare(): Call<ShareSession>

    @POST("share/{id}/location")
    fun sendLocation(@Path("id") id: String, @Body point: SharePoint): Call<ResponseBody>

    class TripStart(val tripToken: String?, val service: String?, val plate: String?, val direction: String?)

    class DirectionBody(val direction: String?)

    /** type BUS (service, reason) or METRO (carrier, stations). */
    class TripEnd(
        val tripToken: String?, val type: String, val lastStop: String, val service: String? = null,
        val reason: Int? = null, val carrier: String? = null, val stations: List<TripHistory.Entry>? = null
    )

    class ShareSession(val id: String, val url: String)

    class SharePoint(val lat: Double, val lon: Double, val time: Long)
}
