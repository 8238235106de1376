/*
 * Callbacks for the three outcomes of a card read.
 */
package e8

import w8.Card

/** Hears the outcome of reading a tapped card. */
interface ReaderListener {
    fun onCardAdded(card: Card)
    fun onError(msg: String)
    fun onReadInterrupted()
}
