/*
 * Retrofit declarations for card load options, balance and top-up, plus their JSON bodies.
 */
package eb

import ab.OrcenData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's card calls: load options, balance and top-up. */
interface ServiceInterface {
    @get:GET("orcens")
    val orcensData: Call<List<OrcenData>>

    /**
     * The card number is inserted into the path.
     */
    @GET("cards/{number}/balance")
    fun balance(@Path("number") number: String): Call<CardBalance>

    @POST("topups")
    fun topUp(@Body request: TopUpRequest): Call<TopUpResult>
}

data class CardBalance(val balance: Int, val pending: Int)

/**
 * The mail field is optional and may be sent as null.
 */
data class TopUpRequest(val card: String, val virtual: Boolean, val orcen: String, val amount: Int, val mail: String?)

/**
 * The result reports whether the payment went through and the balances after it.
 */
data class TopUpResult(val paid: Boolean, val balance: Int, val pending: Int)
