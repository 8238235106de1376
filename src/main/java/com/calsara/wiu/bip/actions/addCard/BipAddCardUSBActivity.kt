/*
 * Adds a card through an external USB reader. After a supported device attaches and reports a
 * card, beginCardRead reads the raw bytes and sends them with CardService.sendAdd. onCardResponse
 * resends with pending operations for as long as the reply asks for them. On success it calls
 * finishCardLoad with the stored bytes; a failure or any load error leads to onCardError. The
 * inherited loadingCard flag blocks a new read while one is running or a card is shown.
 * onCardError clears that flag again. setLoading is overridden to show the USB read screen on the
 * UI thread.
 */
package com.calsara.wiu.bip.actions.addCard

import android.hardware.usb.UsbDevice
import android.view.Menu
import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.usb.InvalidCardTechnology
import d7.OperationCode
import w8.Card
import g8.CardAddedFragment
import g8.CardReadFragment
import k8.ReadFragment
import l8.CardBusRegistry
import m8.CardLoadMessage
import m8.ErrorInfo
import o8.CardService
import p8.CardEventListener
import p8.UsbCallback
import u8.UsbReaderCallback
import v8.ReaderTypes
import y8.BaseUsbActivity

class BipAddCardUSBActivity : BaseUsbActivity(), UsbCallback, ReadFragment.ReadFragmentListener,
    CardReadFragment.CardReadListener {

    override fun titleText() = "Agregar Tarjeta"
    override fun onRetry() {
        showLoaderFragment()
    }

    override fun onShowManualAdd() {
        val fragment = CardAddedFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
            .commit()
    }

    /**
     * Raw card bytes from the latest read. They are reused on every resend and handed to
     * finishCardLoad on success.
     */
    private var cardData: ByteArray? = null
    /**
     * Message from the latest reply, sent back with the next request. It is emptied before each
     * new read.
     */
    private var cardMessage: String? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    /**
     * Clearing loadingCard lets the next onCardReady start a fresh read from the ReadFragment
     * screen.
     */
    override fun onCardError() {
        loadingCard = false
        val fragment = ReadFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
            .commit()
    }

    override fun onCardResponse(responseInfo: CardLoadMessage) {
        cardMessage = responseInfo.message
        val code = responseInfo.code
        val cardList = responseInfo.pendingOperations
        // Pending operations are resent at once with no delay. Each further pending reply triggers
        // another send with the same cardData.
        if (code != null && code == OperationCode.CARD_PENDING_OPERATION.value) {
            sendCardData(buildCardList(cardList, null))
        } else if (code != null && code >= OperationCode.OPERATION_OK.value) {
            setLoading(false, null)
            finishCardLoad(cardData)
        } else {
            setLoading(false, null)
            onCardError()
        }
    }

    /**
     * Card data from the bus subscription also sets loadingCard, so a card already on screen
     * blocks onCardReady from starting a USB read.
     */
    override fun onCardReceived(card: Card) {
        loadingCard = true
        val fragment = CardAddedFragment.newInstance(card)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
            .commit()
    }

    override fun onPause() {
        CardBusRegistry.getInstance().forSession(logger).unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The session is registered with registerAutoConnect, and a listener is subscribed that
        // forwards load errors to onCardError and received cards to onCardReceived.
        CardBusRegistry.getInstance().forSession(logger).registerAutoConnect(this, this)
        CardBusRegistry.getInstance().forSession(logger).subscribe(object : CardEventListener {
            override fun onCardLoadError(error: ErrorInfo) {
                onCardError()
            }

            override fun onCardDataReceived(card: Card) {
                onCardReceived(card)
            }

        }, this)
    }

    override fun onUsbAttached(usbDevice: UsbDevice): Boolean {
        if (usbHelper.isSupported(usbDevice)) {
            usbHelper.connect(object : UsbReaderCallback {
                override fun onCardReady() {
                    try {
                        // !loadingCard stops a second read while one is running or a card is
                        // shown. An InvalidCardTechnology is logged and no read begins.
                        if (usbAttached && usbHelper.hasCard() && !loadingCard) {
                            beginCardRead()
                        }
                    } catch (e: InvalidCardTechnology) {
                        logger.error(e.toString())
                    }
                }

                override fun onStateChange(status: Int) {
                    // do nothing
                }
            })

            // For a supported device, the result is whatever usbHelper.start returns.
            return usbHelper.start()
        } else {
            return false
        }
    }

    /**
     * attemptCount is reset, and cardMessage is emptied before the first send so that no earlier
     * response's message is carried over. loadingCard is set so that no second read starts meanwhile.
     */
    private fun beginCardRead() {
        loadingCard = true
        attemptCount = 0
        // read the card
        setLoading(true,"cardReading")
        cardMessage = ""
        cardData = usbHelper.readCardData()
        sendCardData(null)
    }

    private fun sendCardData(coupons: List<OperationResponse>?) {
        val config = RedApplication.createConfig()
        // The reader type comes from the helper's ATR when present; otherwise
        // ReaderTypes.defaultType is used.
        if (usbHelper != null && usbHelper.atr() != null) {
            config.setReaderType(ReaderTypes.forDevice(usbHelper.atr()))
        } else {
            config.setReaderType(ReaderTypes.defaultType())
        }
        CardService.getInstance().sendAdd(cardData, cardMessage, coupons, config)
    }

    override fun setLoading(loading: Boolean, message: String?) {
        // runOnUiThread runs the fragment swap on the main thread whichever thread calls this. A
        // false value and the message argument cause no change, and an exception from the
        // transaction leaves the current screen in place.
        runOnUiThread {
            if (loading) {
                try {
                    val fragment = CardReadFragment.newInstance(CardReadFragment.ReadMode.USB_READ, true)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
                        .commit()
                } catch (ignored: Exception) {
                }

            }
        }
    }

    override fun onCardLoadError(error: ErrorInfo) {
        onCardError()
    }

    /**
     * Shows CardAddedFragment with no card, the same screen onShowManualAdd opens.
     */
    override fun showLoadingFragment() {
        val fragment = CardAddedFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
            .commit()
    }

    /**
     * The superclass runs first, then the container shows the USB read screen with its second
     * argument false.
     */
    override fun showLoaderFragment() {
        super.showLoaderFragment()
        val fragment = CardReadFragment.newInstance(CardReadFragment.ReadMode.USB_READ, false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_LOADER_TAG)
            .commit()
    }

    companion object {
        const val BUS_LOADER_TAG = "bip_loader"
    }

}
