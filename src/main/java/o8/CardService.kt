/*
 * Sends card requests to the card server in two ways. sendActivation, sendAdd and sendBalance
 * differ only in the operation name they put in the CardRequest. They run asynchronously and
 * report through CardBusRegistry instead of returning a value. execute makes the same call
 * synchronously and returns the answer, so it must not be called on the main thread.
 */
package o8

import cb.ApiCaller
import cb.ApiClient
import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import config.ClientInfo
import l8.CardBusRegistry
import m8.CardLoadMessage
import m8.CardRequest
import m8.ErrorInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Sends card rounds to the card server. The send calls hand the answer, or the failure, to
 * CardBusRegistry; execute blocks (for the NFC readers' background threads).
 */
class CardService private constructor() {

    /**
     * Operation names sent are "ACTIVATE", "ADD" and "CHECK_BALANCE".
     */
    fun sendActivation(cardData: ByteArray?, message: String?, operations: List<OperationResponse>?, config: ClientInfo) =
        send(CardRequest("ACTIVATE", cardData, message, operations, config))

    fun sendAdd(cardData: ByteArray?, message: String?, operations: List<OperationResponse>?, config: ClientInfo) =
        send(CardRequest("ADD", cardData, message, operations, config))

    fun sendBalance(cardData: ByteArray?, message: String?, operations: List<OperationResponse>?, config: ClientInfo) =
        send(CardRequest("CHECK_BALANCE", cardData, message, operations, config))

    fun execute(request: CardRequest): CardLoadMessage {
        val response = api().operate(request).execute()
        // Retrofit gives no body for non-2xx answers, so a 500 surfaces as IOException("Card
        // server answered 500"). Network failures are thrown from execute itself.
        return response.body() ?: throw IOException("Card server answered " + response.code())
    }

    /**
     * The registry is fetched when the call is sent and is the one the callback reports to.
     */
    private fun send(request: CardRequest) {
        val registry = CardBusRegistry.getInstance()
        ApiCaller().enqueue(api().operate(request), object : Callback<CardLoadMessage> {
            override fun onResponse(call: Call<CardLoadMessage>, response: Response<CardLoadMessage>) {
                val body = response.body()
                // A 2xx answer with an empty body is also reported as an error, carrying the
                // response code.
                if (response.isSuccessful && body != null) {
                    registry.deliver(body)
                } else {
                    registry.deliverError(ErrorInfo("Card server answered " + response.code()))
                }
            }

            override fun onFailure(call: Call<CardLoadMessage>, t: Throwable) {
                // Only the throwable's message is passed on, and it may be null.
                registry.deliverError(ErrorInfo(t.message))
            }
        })
    }

    /**
     * A new API proxy is created for every call.
     */
    private fun api() = ApiClient.getInstance().create(CardApi::class.java)

    companion object {
        // Created eagerly, once per process; the private constructor allows no other instance.
        private val instance = CardService()

        @JvmStatic
        fun getInstance() = instance
    }
}
