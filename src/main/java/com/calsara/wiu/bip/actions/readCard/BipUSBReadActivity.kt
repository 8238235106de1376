package com.calsara.wiu.bip.actions.readCard

import android.hardware.usb.UsbDevice
import android.view.Menu
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.usb.InvalidCardTechnology
import com.indra.ticketing.ssr.nfc.apidata.response.ResponseItem
import cardinfo.CardData
import readerror.ReadErrorFragment
import responses.ResponseInfo
import responses.ErrorInfo
import callbacks.UsbCallback
import callbacks.UsbEvents
import usbreader.ReaderCallback
import usb.BaseUsbActivity
import usb.UsbOperation
import reader.ReaderFragment
import status.OperationStatus
import device.DeviceInfo
import sender.Sender
import store.Store

class BipUSBReadActivity : BaseUsbActivity(), UsbCallback, ReadErrorFragment.Listener {

    /**
     * Reset to "" by startReading, replaced by each response, and sent with the next request.
     */
    private var sequence: String? = null
    /**
     * Taken from the reader when reading starts. It is reused for every server round and passed to
     * sendCard when the operation finishes.
     */
    private var cardKey : ByteArray? = null

    override fun getScreenTitle(): String {
        return "Consulta tu saldo"
    }

    override fun getOperationType(): UsbOperation.OperationType {
        return UsbOperation.OperationType.CHECK_BALANCE
    }

    override fun connectDevice(usbDevice: UsbDevice): Boolean {
        // An unsupported device is refused without connecting; otherwise the result of open is
        // returned.
        if (!usbReader.isSupported(usbDevice)) return false
        usbReader.connect(object : ReaderCallback {
            override fun onReady() {
                try {
                    // Reading starts only if it is active, the reader is ready and no card was
                    // handled, so repeated onReady calls do not restart it.
                    if (readingActive && usbReader.isReady) if (!cardHandled) {
                        startReading()
                    }
                } catch (error: InvalidCardTechnology) {
                    errorLogger.error(error.toString())
                }
            }

            override fun onStatus(i: Int) {}
        })
        return usbReader.open()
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
        Store.instance().get(errorLogger).unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Store.instance().get(errorLogger).register(this, this)
        Store.instance().get(errorLogger).listen(object : UsbEvents {
            override fun onCardDetected(card: CardData) {
                onCardDetectedFromActivity(card)
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                onCardReadFailed()
            }
        }, this)
    }

    override fun showLoader() {
        super.showLoader()
        val fragment = ReaderFragment.newInstance(show = true, waiting = false, waltSearch = false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_loader")
            .commit()
    }

    override fun onRetry() {
        showLoader()
    }

    override fun onResponse(responseInfo: ResponseInfo) {
        this.sequence = responseInfo.sequence
        val code = responseInfo.code
        val items = responseInfo.items
        // Pending is tested first, so it wins even if its code is at or above OPERATION_OK. A null
        // code falls through to failure.
        when {
            //pending operation: send to server to continue
            code == OperationStatus.CARD_PENDING_OPERATION.code ->
                sendToServer(buildItems(items, null))

            //finished: stop loading and send the card
            code != null && code >= OperationStatus.OPERATION_OK.code -> {
                setLoading(false, null)
                sendCard(cardKey)
            }

            //stop loading and report the failure
            else -> {
                setLoading(false, null)
                onCardReadFailed()
            }
        }
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        onCardReadFailed()
    }

    protected fun sendToServer(items: List<ResponseItem>?) {
        val config = RedApplication.createConfig()
        if (usbReader != null && usbReader.card != null) {
            config.setDeviceInfo(DeviceInfo.from(usbReader.card))
        } else {
            // With no reader or no card, an empty DeviceInfo is sent.
            config.setDeviceInfo(DeviceInfo.empty())
        }
        Sender.instance().send(cardKey, sequence, items, config)
    }

    private fun startReading() {
        // The retry count and sequence are cleared so each read starts fresh.
        retryCount = 0
        setLoading(true, "cardReading")
        this.sequence = ""
        cardKey = usbReader.key
        // The first request carries no items. Later rounds send the items from each pending
        // response.
        sendToServer(null)
    }
}
