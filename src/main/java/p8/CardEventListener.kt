/*
 * Callback pair: either a load error or the card that was read.
 */
package p8

import m8.ErrorInfo
import w8.Card

/** Receives the card that a finished load read (see l8.CardBusRegistry.subscribe). */
interface CardEventListener {
    fun onCardLoadError(error: ErrorInfo)
    fun onCardDataReceived(card: Card)
}
