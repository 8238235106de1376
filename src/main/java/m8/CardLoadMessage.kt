package m8

import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse

/**
 * The card server's answer. message is the round's token, sent back with the next round;
 * pendingOperations are the writes still to be made on the card.
 */
class CardLoadMessage(
    val code: Int?,
    val message: String?,
    val description: String?,
    val pendingOperations: List<OperationResponse>?,
    val results: List<String>?
)
