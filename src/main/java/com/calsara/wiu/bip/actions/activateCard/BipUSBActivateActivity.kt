/*
 * Runs card-load activation through an external USB reader. When a supported device attaches, the
 * helper is connected and started. Once a card is present, startCardLoad reads the raw bytes and
 * passes them to CardService.sendActivation. Replies come back in onCardResponse, which either
 * resends with pending operations, shows the result, or falls back to an error or loading screen.
 * onResume registers with the CardBusRegistry session and subscribes a listener that forwards load
 * errors and received card data. onPause unregisters from that session.
 */
package com.calsara.wiu.bip.actions.activateCard

import android.hardware.usb.UsbDevice
import android.os.Handler
import android.view.Menu
import android.widget.Toast
import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.usb.InvalidCardTechnology
import d7.OperationCode
import w8.Card
import e8.ReaderFragment
import f8.CardLoadingFragment
import f8.CardResultFragment
import k8.ReadFragment
import l8.CardBusRegistry
import m8.CardLoadMessage
import m8.ErrorInfo
import o8.CardService
import p8.CardEventListener
import p8.UsbCallback
import u8.UsbReaderCallback
import v8.ReaderTypes
import y8.BaseReaderActivity
import y8.BaseUsbActivity

open class BipUSBActivateActivity : BaseUsbActivity(), UsbCallback, ReadFragment.ReadFragmentListener {

    override fun titleText() = "Activar carga"
    override fun onRetry() {
        showLoaderFragment()
    }

    /**
     * Set to true only at the end of onResume, after registration and subscription, and set to
     * false first thing in onPause.
     */
    private var resumed: Boolean = false

    private var cardLoadPending = false
    /**
     * Bytes from the latest readCardData call. They are sent again on every sendCardData, so a
     * pending-operation resend repeats the same read.
     */
    private var cardData: ByteArray? = null
    /**
     * Message from the latest response, which goes out with the next send. It is emptied when a
     * new card load starts.
     */
    private var cardMessage: String? = null

    override fun getOperation() = BaseReaderActivity.UsbActivityType.ACTIVATE

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        return true
    }

    override fun onCardLoadError(error: ErrorInfo) {
        onCardError()
    }

    override fun onPause() {
        resumed = false
        // Unregistering happens before super.onPause, so the bus session drops this activity
        // before the base class pauses.
        CardBusRegistry.getInstance().forSession(logger).unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        CardBusRegistry.getInstance().forSession(logger).register(this, this)
        CardBusRegistry.getInstance().forSession(logger).subscribe(object : CardEventListener {
            override fun onCardLoadError(error: ErrorInfo) {
                onCardError()
            }

            override fun onCardDataReceived(card: Card) {
                onCardReceived(card)
                Toast.makeText(this@BipUSBActivateActivity, "onCardDataReceived", Toast.LENGTH_SHORT)
                    .show()
            }

        }, this)
        resumed = true
    }

    override fun onUsbAttached(usbDevice: UsbDevice): Boolean {
        // An unsupported device returns false without connecting. For a supported one, the result
        // is whatever usbHelper.start returns.
        return if (usbHelper.isSupported(usbDevice)) {
            usbHelper.connect(object : UsbReaderCallback {
                override fun onCardReady() {
                    try {
                        // A load starts only while the device is still attached and a card sits on
                        // the reader. An InvalidCardTechnology thrown here ends the attempt with
                        // no load.
                        if (usbAttached && usbHelper.hasCard()) {
                            startCardLoad()
                        }
                    } catch (e: InvalidCardTechnology) {
                    }
                }

                override fun onStateChange(status: Int) {
                    // do nothing
                }
            })

            usbHelper.start()
        } else {
            false
        }
    }

    private fun startCardLoad() {
        // attemptCount is reset and cardMessage is emptied, so a new card does not carry the
        // previous reply's message. The first send has no coupon list.
        attemptCount = 0
        // read the card
        setLoading(true, "")
        cardMessage = ""
        cardData = usbHelper.readCardData()
        sendCardData(null)
    }

    private fun sendCardData(coupons: List<OperationResponse>?) {
        val config = RedApplication.createConfig()
        // The reader type comes from the helper's ATR when one is available; otherwise
        // ReaderTypes.defaultType is used.
        if (usbHelper != null && usbHelper.atr() != null) {
            config.setReaderType(ReaderTypes.forDevice(usbHelper.atr()))
        } else {
            config.setReaderType(ReaderTypes.defaultType())
        }
        CardService.getInstance().sendActivation(cardData, cardMessage, coupons, config)
    }

    override fun onCardResponse(cardLoadBroadcastMsg: CardLoadMessage) {
        cardLoadPending = true
        cardMessage = cardLoadBroadcastMsg.message
        val code = cardLoadBroadcastMsg.code
        // A CARD_PENDING_OPERATION code resends the pending operations as a list about 500 ms
        // later, through a Handler on the calling thread's looper. Codes at or above OPERATION_OK
        // count as success. Anything else, including a null code, stops loading and takes the
        // failure branch.
        if (code != null && code == OperationCode.CARD_PENDING_OPERATION.value) {
            // resend with the pending operations after a short delay
            Handler().postDelayed({ sendCardData(buildCardList(cardLoadBroadcastMsg.pendingOperations, null)) }, 500)
        } else if (code != null && code >= OperationCode.OPERATION_OK.value) {
            setLoading(false, null)
            showCardResult(cardLoadBroadcastMsg)
        } else {
            setLoading(false, null)
            val message = cardLoadBroadcastMsg.description
            // A description containing "No pudimos" goes to onCardError. Any other failure, or a
            // null description, shows CardLoadingFragment.
            if (message != null && message.contains("No pudimos")) {
                onCardError()
            } else {
                val fragment = CardLoadingFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
                    .commit()
            }

        }
    }

    private fun showCardResult(cardLoadBroadcastMsg: CardLoadMessage?) {
        // The result screen needs a non-null message with at least one result. An empty or missing
        // results list takes the error path instead.
        if (cardLoadBroadcastMsg != null && cardLoadBroadcastMsg.results != null && cardLoadBroadcastMsg.results.size > 0) {
            val fragment = CardResultFragment.newInstance(cardLoadBroadcastMsg)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
                .commit()
        } else {
            onCardError()
        }
    }

    override fun showLoaderFragment() {
        super.showLoaderFragment()
        val fragment = ReaderFragment.newInstance(false, false, false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
            .commit()
    }

    companion object {
        const val BUS_READER_TAG = "bip_reader"
        const val BUS_LOADER_TAG = "bip_loader"
    }
}
