package m8

import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import config.ClientInfo

/** One round with the card server: the card's dump, the last token and the writes made. */
class CardRequest(
    val operation: String,
    val cardData: ByteArray?,
    val message: String?,
    val operations: List<OperationResponse>?,
    val client: ClientInfo
)
