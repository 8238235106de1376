/*
 * Retrofit interface with a single POST endpoint. The operation name travels inside the request
 * body.
 */
package o8

import m8.CardLoadMessage
import m8.CardRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The card server: one call per round of reading, adding, checking or activating a card. */
interface CardApi {
    @POST("cards/operation")
    fun operate(@Body request: CardRequest): Call<CardLoadMessage>
}
