/*
 * Starts and stops NFC reading through the given activity, and decodes blocks 0-7 of each card
 * read using CardLayout.
 */
package x8

import android.nfc.tech.MifareClassic
import e8.ReaderListener
import logging.Logger

/** Reads a tapped card's number and balance from the card itself, with no server call. */
class CardReader(private val logger: Logger, private val activity: BaseNfcActivity, private val listener: ReaderListener) {

    fun start() = activity.startTagReading()

    fun stop() = activity.stopTagReading()

    /** Reads in the background; the listener hears the outcome on the UI thread. */
    fun read(mfc: MifareClassic) = activity.readCard(mfc, logger, listener::onReadInterrupted, { listener.onError("Unreadable card") }) {
        // The block returns a function rather than a result. readCard posts that function, so the
        // listener runs on the UI thread after the card has been closed.
        val card = CardLayout.toCard(CardLayout.read(it))
        if (card != null) {
            { listener.onCardAdded(card) }
        } else {
            { listener.onError("Not a bip! card") }
        }
    }
}
