/*
 * Retrofit declarations for stop info and report votes.
 */
package fb

import ab.StopInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The server's stop and report endpoints. */
interface StopApi {

    @GET("stops/{code}")
    fun stopInfo(@Path("code") code: String): Call<StopInfo>

    @POST("events/{id}/votes")
    fun vote(@Path("id") id: String, @Body vote: ReportSender.Vote): Call<ReportSender.ReportResponse>
}
