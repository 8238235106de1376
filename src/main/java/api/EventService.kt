/*
 * Retrofit interface that fetches the EventInfo of one bus by its machine id.
 */
package api

import model.EventInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/** The open reports of a bus. */
interface EventService {

    @GET("buses/{machineId}/events")
    fun getEvents(@Path("machineId") machineId: String): Call<EventInfo>
}
