package com.calsara.wiu.bip.actions.readCard

import android.hardware.usb.UsbDevice
import android.view.Menu
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.usb.InvalidCardTechnology
import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import w8.Card
import k8.ReadFragment
import m8.CardLoadMessage
import m8.ErrorInfo
import p8.UsbCallback
import p8.CardEventListener
import u8.UsbReaderCallback
import y8.BaseUsbActivity
import y8.BaseReaderActivity
import e8.ReaderFragment
import d7.OperationCode
import device.DeviceInfo
import o8.CardService
import l8.CardBusRegistry

class BipUSBReadActivity : BaseUsbActivity(), UsbCallback, ReadFragment.ReadFragmentListener {

    /**
     * Reset to "" by startReading, replaced by each response, and sent with the next request.
     */
    private var sequence: String? = null
    /**
     * Taken from the reader when reading starts. It is reused for every server round and passed to
     * finishCardLoad when the operation finishes.
     */
    private var cardData : ByteArray? = null

    override fun getScreenTitle(): String {
        return "Consulta tu saldo"
    }

    override fun getOperation(): BaseReaderActivity.UsbActivityType {
        return BaseReaderActivity.UsbActivityType.CHECK_BALANCE
    }

    override fun onUsbAttached(usbDevice: UsbDevice): Boolean {
        // An unsupported device is refused without connecting; otherwise the result of start is
        // returned.
        if (!usbHelper.isSupported(usbDevice)) return false
        usbHelper.connect(object : UsbReaderCallback {
            override fun onCardReady() {
                try {
                    // Reading starts only if the reader is attached and holds a card and no card is
                    // loading, so repeated onCardReady calls do not restart it.
                    if (usbAttached && usbHelper.hasCard()) if (!loadingCard) {
                        startReading()
                    }
                } catch (error: InvalidCardTechnology) {
                    logger.error(error.toString())
                }
            }

            override fun onStateChange(status: Int) {}
        })
        return usbHelper.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    override fun onPause() {
        // Unregistered before super.onPause, mirroring the registration that happens after
        // super.onResume.
        CardBusRegistry.getInstance().forSession(logger).unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        CardBusRegistry.getInstance().forSession(logger).register(this, this)
        CardBusRegistry.getInstance().forSession(logger).subscribe(object : CardEventListener {
            override fun onCardDataReceived(card: Card) {
                onCardReceived(card)
            }

            override fun onCardLoadError(errorInfo: ErrorInfo) {
                onCardError()
            }
        }, this)
    }

    override fun showLoaderFragment() {
        super.showLoaderFragment()
        val fragment = ReaderFragment.newInstance(show = true, waiting = false, nfc = false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_loader")
            .commit()
    }

    override fun onRetry() {
        showLoaderFragment()
    }

    override fun onCardResponse(responseInfo: CardLoadMessage) {
        this.sequence = responseInfo.message
        val code = responseInfo.code
        val items = responseInfo.pendingOperations
        // The read is under way only while the server sends pending operations.
        loadingCard = code == OperationCode.CARD_PENDING_OPERATION.value
        // Pending is tested first, so it wins even if its code is at or above OPERATION_OK. A null
        // code falls through to failure.
        when {
            //pending operation: send to server to continue
            code == OperationCode.CARD_PENDING_OPERATION.value ->
                sendToServer(buildCardList(items, null))

            //finished: stop loading and send the card
            code != null && code >= OperationCode.OPERATION_OK.value -> {
                setLoading(false, null)
                finishCardLoad(cardData)
            }

            //stop loading and report the failure
            else -> {
                setLoading(false, null)
                onCardError()
            }
        }
    }

    override fun onCardLoadError(errorInfo: ErrorInfo) {
        loadingCard = false
        onCardError()
    }

    protected fun sendToServer(items: List<OperationResponse>?) {
        val config = RedApplication.createConfig()
        if (usbHelper != null && usbHelper.atr() != null) {
            config.setDeviceInfo(DeviceInfo.from(usbHelper.atr()))
        } else {
            // With no reader or no card, an empty DeviceInfo is sent.
            config.setDeviceInfo(DeviceInfo.empty())
        }
        CardService.getInstance().sendBalance(cardData, sequence, items, config)
    }

    private fun startReading() {
        // The retry count and sequence are cleared so each read starts fresh. loadingCard keeps a
        // second read from starting until this one ends.
        loadingCard = true
        attemptCount = 0
        setLoading(true, "cardReading")
        this.sequence = ""
        cardData = usbHelper.readCardData()
        // The first request carries no items. Later rounds send the items from each pending
        // response.
        sendToServer(null)
    }
}
