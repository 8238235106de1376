/*
 * Manages a USB card reader across the screen's lifecycle. onResume registers for attach, detach
 * and permission broadcasts and tries every reader already present; onPause unregisters and stops
 * the helper. attach first asks for permission and hands a device to usbHelper and onUsbAttached
 * only once permission is held; the permission broadcast then calls attach again. usbAttached,
 * loadingCard and attemptCount are shared with subclasses, and the show methods swap fragments in
 * one container.
 */
package y8

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import e8.ReaderFragment
import k8.ReadFragment
import l8.CardBusRegistry
import m8.ErrorInfo
import u8.UsbHelper
import w8.Card
import x8.CardLayout

/**
 * Base of the USB reader screens. While the screen is in front, each reader attached (now or later)
 * is handed to onUsbAttached once the app may use it; a detached reader stops.
 */
abstract class BaseUsbActivity : BaseReaderActivity() {
    lateinit var usbHelper: UsbHelper
    /**
     * Set from onUsbAttached's answer, and reset to false on detach and on pause.
     */
    var usbAttached = false
    var loadingCard = false
    /**
     * Counts calls to buildCardList; that method limits the rounds.
     */
    var attemptCount = 0
    private lateinit var usbManager: UsbManager

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that carry no device are ignored.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // ACTION_USB_DEVICE_ATTACHED falls through to the else branch and attaches the device.
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    usbHelper.stop()
                    usbAttached = false
                    // Returns to the idle screen, which also clears loadingCard.
                    showLoaderFragment()
                }
                // A denied permission leaves the reader unattached until the screen resumes and
                // asks again.
                ACTION_USB_PERMISSION -> if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) attach(device)
                else -> attach(device)
            }
        }
    }

    /** Connects a reader; true if it is in use. */
    abstract fun onUsbAttached(usbDevice: UsbDevice): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        usbHelper = UsbHelper(usbManager)
        // The screen starts on the idle view until a reader is attached.
        showLoaderFragment()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // From API 33 a dynamically registered receiver must state whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to it, while system broadcasts still
        // arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(usbReceiver, filter)
        // A reader plugged in before the screen resumed sends no attach broadcast, so every reader
        // already present is tried here.
        usbManager.deviceList.values.forEach(::attach)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(usbReceiver)
        // The reader is released on pause, so onResume has to attach it again.
        usbHelper.stop()
        usbAttached = false
    }

    private fun attach(device: UsbDevice) {
        if (!usbManager.hasPermission(device)) {
            // setPackage makes the intent explicit, so only this app receives the permission
            // answer.
            val permission = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
            // FLAG_MUTABLE lets the system add the device and permission-granted extras that the
            // receiver reads.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_MUTABLE))
        } else {
            usbHelper.device = device
            usbAttached = onUsbAttached(device)
        }
    }

    /** The idle reader screen; subclasses show it. */
    open fun showLoaderFragment() {
        loadingCard = false
    }

    open fun setLoading(loading: Boolean, message: String?) {
        // Only true has any effect here. The fragment change is posted to the UI thread, so
        // callers on other threads can use it.
        if (loading) runOnUiThread { showLoadingFragment() }
    }

    open fun showLoadingFragment() =
        show(ReaderFragment.newInstance(getOperation() == UsbActivityType.CHECK_BALANCE, true, false), LOADER_TAG)

    open fun onCardError() = show(ReadFragment(), READER_TAG)

    open fun onCardReceived(card: Card) {
        // For other operations the card is ignored here.
        if (getOperation() == UsbActivityType.CHECK_BALANCE) show(ReadFragment.newInstance(card, 1), READER_TAG)
    }

    /** The results of writing the server's operations, after those already done; none past the third round. */
    fun buildCardList(ops: List<OperationResponse>?, done: List<OperationResponse>?): List<OperationResponse> {
        // Pre-increment: calls 1 to 3 continue, while the fourth call and every later one return
        // an empty list.
        if (++attemptCount > 3) return emptyList()
        // ok is true only for a writable block that usbHelper.write reports as written; for an
        // unwritable block the write is skipped. Earlier results come first in the list.
        return done.orEmpty() + ops.orEmpty().onEach { it.ok = CardLayout.isWritable(it.block) && usbHelper.write(it.block, it.data) }
    }

    /** Hands the card in a dump to the subscribed screens, or an error if it holds none. */
    fun finishCardLoad(data: ByteArray?) {
        // A dump that fails toCard's checks, including null or fewer than 128 bytes, is delivered
        // as an error.
        val card = CardLayout.toCard(data)
        val registry = CardBusRegistry.getInstance().forSession(logger)
        if (card != null) registry.deliverCard(card) else registry.deliverCardError(ErrorInfo("No bip! card in the data read"))
    }

    private fun show(fragment: Fragment, tag: String) {
        // replace removes whichever fragment was in the container. commit schedules the change
        // rather than running it at once.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit()
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.calsara.wiu.USB_PERMISSION"
        private const val LOADER_TAG = "bip_loader"
        private const val READER_TAG = "bip_reader"
    }
}
