/*
 * Retrofit GET that sends both places as query parameters and returns a list of routes.
 */
package pb

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The trip planner: options between two places, each given as text (a stop, a name or "lat,lon"). */
interface PlannerApi {
    @GET("planner")
    fun plan(@Query("origin") origin: String, @Query("destination") destination: String): Call<List<PlannedRoute>>
}
