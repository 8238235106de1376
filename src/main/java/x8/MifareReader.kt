/*
 * Drives the load activation over NFC. read passes activate to BaseNfcActivity.readCard; activate
 * exchanges CardRequest messages with CardService on the background thread; the final answer
 * decides which listener call runs on the UI thread. A card that leaves the field goes to
 * onReadInterrupted, and a read or write failure goes to showReadFragment.
 */
package x8

import android.nfc.tech.MifareClassic
import com.calsara.wiu.RedApplication
import d7.OperationCode
import logging.Logger
import m8.CardLoadMessage
import m8.CardRequest
import o8.CardService

/**
 * Activates a tapped card's pending loads: sends its dump to the card server, writes the blocks the
 * server asks for and sends the results back, until the server confirms (three rounds at most).
 */
class MifareReader(private val logger: Logger, private val activity: BaseNfcActivity, private val listener: Listener) {

    interface Listener {
        fun onCardLoadStarted(cardLoadBroadcastMsg: CardLoadMessage)
        fun onCardLoaded(cardLoadBroadcastMsg: CardLoadMessage)
        fun showReadFragment()
        fun onReadInterrupted()
    }

    fun start() = activity.startTagReading()

    fun stop() = activity.stopTagReading()

    /** Runs the rounds in the background; the listener hears each step on the UI thread. */
    fun read(mfc: MifareClassic) = activity.readCard(mfc, logger, listener::onReadInterrupted, listener::showReadFragment) {
        val answer = activate(it)
        val code = answer.code
        // Codes at or above OPERATION_OK count as loaded. A null or lower code shows the read
        // screen again.
        if (code != null && code >= OperationCode.OPERATION_OK.value) {
            { listener.onCardLoaded(answer) }
        } else {
            { listener.showReadFragment() }
        }
    }

    private fun activate(mfc: MifareClassic): CardLoadMessage {
        val dump = CardLayout.read(mfc)
        val service = CardService.getInstance()
        var answer = service.execute(CardRequest("ACTIVATE", dump, "", null, RedApplication.createConfig()))
        var rounds = 0
        // rounds++ < 3 is evaluated only while the code is pending. It passes for rounds 0, 1 and
        // 2, so at most three write rounds run, and a fourth pending answer is returned as it is.
        while (answer.code == OperationCode.CARD_PENDING_OPERATION.value && rounds++ < 3) {
            // A val copy is needed because answer is reassigned before the posted call runs.
            val started = answer
            activity.runOnUiThread { listener.onCardLoadStarted(started) }
            val results = CardLayout.write(mfc, answer.pendingOperations.orEmpty())
            // Sends the previous answer's message back to the server together with the write
            // results.
            answer = service.execute(CardRequest("ACTIVATE", dump, answer.message, results, RedApplication.createConfig()))
        }
        return answer
    }
}
