/*
 * Callback pair: either a card server answer or a load error.
 */
package p8

import m8.CardLoadMessage
import m8.ErrorInfo

/** Receives the card server's answers (see l8.CardBusRegistry.register). */
interface UsbCallback {
    fun onCardResponse(response: CardLoadMessage)
    fun onCardLoadError(error: ErrorInfo)
}
