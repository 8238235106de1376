/*
 * One shared registry keeps a UsbCallback and a CardEventListener for each activity, in
 * registration order. Registering again for the same activity replaces its entry. Each deliver
 * method logs its event with the latest session logger, if one is set, then posts the delivery, so
 * callers on any thread reach the screens through the looper.
 */
package l8

import android.app.Activity
import android.os.Handler
import android.os.Looper
import logging.Logger
import m8.CardLoadMessage
import m8.ErrorInfo
import p8.CardEventListener
import p8.UsbCallback
import w8.Card

/**
 * Hands the card server's answers and the cards read to the screens registered for them. Each
 * delivery runs on the main looper, to the screens registered when it runs.
 */
class CardBusRegistry private constructor() {
    private val callbacks = LinkedHashMap<Activity, UsbCallback>()
    private val subscribers = LinkedHashMap<Activity, CardEventListener>()
    private val mainThread = Handler(Looper.getMainLooper())
    private var logger: Logger? = null

    /** The logger that tags the next deliveries' log lines. */
    fun forSession(logger: Logger): CardBusRegistry {
        this.logger = logger
        return this
    }

    fun register(callback: UsbCallback, owner: Activity) {
        // Keyed by activity, so each activity holds one callback. unregister is the only place an
        // entry, and its activity reference, is removed.
        callbacks[owner] = callback
    }

    /** The same as register; the add-card screen calls it by this name. */
    fun registerAutoConnect(callback: UsbCallback, owner: Activity) = register(callback, owner)

    fun subscribe(listener: CardEventListener, owner: Activity) {
        subscribers[owner] = listener
    }

    fun unregister(owner: Activity) {
        callbacks.remove(owner)
        subscribers.remove(owner)
    }

    fun deliver(answer: CardLoadMessage) = post("answer ${answer.code}") {
        // The values are copied first, so a callback that registers or unregisters during delivery
        // does not disturb the loop.
        callbacks.values.toList().forEach { it.onCardResponse(answer) }
    }

    fun deliverError(error: ErrorInfo) = post("error ${error.message}") {
        callbacks.values.toList().forEach { it.onCardLoadError(error) }
    }

    fun deliverCard(card: Card) = post("card ${card.id}") {
        subscribers.values.toList().forEach { it.onCardDataReceived(card) }
    }

    fun deliverCardError(error: ErrorInfo) = post("card error ${error.message}") {
        subscribers.values.toList().forEach { it.onCardLoadError(error) }
    }

    private fun post(what: String, delivery: () -> Unit) {
        logger?.info(what)
        mainThread.post(delivery)
    }

    companion object {
        private val instance = CardBusRegistry()

        @JvmStatic
        fun getInstance() = instance
    }
}
