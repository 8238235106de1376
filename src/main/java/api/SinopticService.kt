/*
 * Retrofit interface for the diagram of a service; Retrofit leaves out any query parameter passed
 * as null.
 */
package api

import model.SinopticData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The server's service diagram. */
interface SinopticService {

    @GET("sinoptic")
    fun getSinoptico(@Query("service") service: String?, @Query("direction") direction: String?,
                     @Query("stop") stop: String?): Call<SinopticData>
}
