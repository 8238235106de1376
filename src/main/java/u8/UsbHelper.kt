/*
 * Drives a CCID reader over bulk transfers. start claims the smart-card interface and polls the
 * slot status every 300 ms on the main looper, reporting changes to the connected
 * UsbReaderCallback. hasCard is the only call that powers the card on and checks its ATR, so it
 * comes before readCardData and write, which send storage-card APDUs after authenticating with
 * CardLayout's key. Every exchange goes through transfer, which stamps a rolling sequence number
 * and trims the reply. The call order is: set device, connect, start, then hasCard; stop releases
 * the connection.
 */
package u8

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.calsara.wiu.bip.indra.usb.InvalidCardTechnology
import x8.CardLayout
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Talks to a USB smart-card reader (CCID, slot 0) holding a bip! card: watches the slot, powers the
 * card on and reads and writes its blocks with the PC/SC storage-card APDUs.
 */
class UsbHelper(private val usbManager: UsbManager) {
    /**
     * Must be set before start, which returns false while it is null.
     */
    var device: UsbDevice? = null
    /**
     * Set by connect and read by the poll loop. While it is null, changes are tracked but not
     * reported.
     */
    private var callback: UsbReaderCallback? = null
    private var connection: UsbDeviceConnection? = null
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null
    /**
     * The CCID sequence byte, incremented per message and wrapped to 0–255 by the and 0xFF in
     * transfer.
     */
    private var sequence = 0
    /**
     * The last status the poll saw. It starts as ABSENT, so a card already in the slot at start
     * fires onCardReady on the first tick.
     */
    private var slot = ABSENT
    private var atr: ByteArray? = null
    /**
     * The poll, and with it these USB transfers and both callbacks, runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            val now = slotStatus()
            // Going from ABSENT to another status fires onStateChange and then onCardReady. A
            // change between two present statuses fires only onStateChange.
            if (now != slot) {
                val wasAbsent = slot == ABSENT
                slot = now
                callback?.onStateChange(now)
                if (wasAbsent && now != ABSENT) callback?.onCardReady()
            }
            // The poll reschedules itself until stop removes it.
            handler.postDelayed(this, POLL_MS)
        }
    }

    fun isSupported(d: UsbDevice) = UsbSupport.isReader(d)

    fun connect(callback: UsbReaderCallback) {
        this.callback = callback
    }

    /** Opens the device and starts watching its slot; false if it cannot be opened. */
    fun start(): Boolean {
        // Calling stop first keeps a second start from leaving two polls running or an open
        // connection behind.
        stop()
        val d = device ?: return false
        // The reader is the first interface with the smart-card class. A device without one cannot
        // be started.
        val reader = (0 until d.interfaceCount).map { d.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CSCID } ?: return false
        bulkIn = endpoint(reader, UsbConstants.USB_DIR_IN) ?: return false
        bulkOut = endpoint(reader, UsbConstants.USB_DIR_OUT) ?: return false
        val opened = usbManager.openDevice(d) ?: return false
        // Claiming with force detaches any kernel driver. If the claim fails, the opened
        // connection is closed so nothing leaks.
        if (!opened.claimInterface(reader, true)) {
            opened.close()
            return false
        }
        connection = opened
        // Resetting here makes a card already present be reported afresh after every start.
        slot = ABSENT
        handler.post(poll)
        return true
    }

    fun stop() {
        // With connection null, transfer returns null, so any later status reads as ABSENT.
        handler.removeCallbacks(poll)
        connection?.close()
        connection = null
    }

    /** Whether a card is there; it is powered on and must be a MIFARE Classic storage card. */
    fun hasCard(): Boolean {
        // Cleared first so that every failing path leaves atr() null.
        atr = null
        if (slotStatus() == ABSENT) return false
        // The power-on answer must be a data-block message whose slot status is not ABSENT.
        val answer = transfer(POWER_ON)?.takeIf { it[0] == DATA_BLOCK && status(it) != ABSENT } ?: return false
        // The ATR is everything after the 10-byte CCID header.
        val cardAtr = answer.copyOfRange(HEADER, answer.size)
        // A present card of the wrong kind throws instead of returning false, so callers must
        // catch InvalidCardTechnology.
        if (!isStorageCardAtr(cardAtr)) throw InvalidCardTechnology("ISO14443-4")
        atr = cardAtr
        return true
    }

    /** The ATR of the card found by hasCard, or null. */
    fun atr() = atr

    /** The card's 128-byte dump (blocks 0-7), or null if it cannot be read. */
    fun readCardData(): ByteArray? {
        val dump = ByteArrayOutputStream()
        for (block in 0 until CardLayout.BLOCKS) {
            // Authenticates once before the first block of each group of four, for example before
            // blocks 0 and 4.
            if (block % 4 == 0 && !authenticate(block)) return null
            // The READ APDU takes the block number in P2 and expects BLOCK_SIZE bytes back.
            val answer = transmit(byteArrayOf(CLA, READ, 0, block.toByte(), CardLayout.BLOCK_SIZE.toByte()))
            // The reply must be exactly one block plus two status bytes. Any bad block returns
            // null for the whole dump, not a partial one.
            if (answer == null || answer.size != CardLayout.BLOCK_SIZE + 2 || !ok(answer)) return null
            dump.write(answer, 0, CardLayout.BLOCK_SIZE)
        }
        return dump.toByteArray()
    }

    fun write(block: Int, data: ByteArray?): Boolean {
        // Data of the wrong length fails before anything is sent. Every write authenticates its
        // own block.
        if (data == null || data.size != CardLayout.BLOCK_SIZE || !authenticate(block)) return false
        // The UPDATE APDU sends Lc = BLOCK_SIZE followed by the block's data.
        return transmit(byteArrayOf(CLA, UPDATE, 0, block.toByte(), CardLayout.BLOCK_SIZE.toByte()) + data)?.let(::ok) == true
    }

    private fun authenticate(block: Int): Boolean {
        // The key is loaded into the reader's key slot 0, and the authenticate APDU then names
        // that slot, the target block and key type A.
        val load = transmit(byteArrayOf(CLA, LOAD_KEY, 0, 0, 6) + CardLayout.KEY_A)
        return load != null && ok(load) &&
            transmit(byteArrayOf(CLA, AUTHENTICATE, 0, 0, 5, 1, 0, block.toByte(), KEY_TYPE_A, 0))?.let(::ok) == true
    }

    /**
     * Any transfer failure counts as ABSENT, so an unplugged or stopped reader looks like an empty
     * slot.
     */
    private fun slotStatus() = transfer(GET_SLOT_STATUS)?.let(::status) ?: ABSENT

    /**
     * Returns only the payload of data-block answers. Any other message type gives null.
     */
    private fun transmit(apdu: ByteArray) =
        transfer(XFR_BLOCK, apdu)?.takeIf { it[0] == DATA_BLOCK }?.let { it.copyOfRange(HEADER, it.size) }

    /** Sends one CCID message and returns the reader's answer (header and data), or null. */
    private fun transfer(type: Byte, data: ByteArray = ByteArray(0)): ByteArray? {
        val conn = connection ?: return null
        // Builds the 10-byte CCID header: the type, the payload length as 4 little-endian bytes,
        // slot 0, the sequence byte and three zero bytes. The payload follows. A GET_SLOT_STATUS
        // message is just the header, with a length of 0.
        val message = ByteBuffer.allocate(HEADER + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(type).putInt(data.size).put(0).put((sequence++ and 0xFF).toByte()).put(ByteArray(3)).put(data).array()
        if (conn.bulkTransfer(bulkOut, message, message.size, TIMEOUT_MS) != message.size) return null
        // Room for the header plus 300 payload bytes. Anything longer is cut off by the transfer.
        val answer = ByteArray(HEADER + 300)
        val length = conn.bulkTransfer(bulkIn, answer, answer.size, TIMEOUT_MS)
        if (length < HEADER) return null
        // The declared length sits in bytes 1–4. If 20 bytes arrive and 8 are declared, the copy
        // keeps 18.
        val dataLength = ByteBuffer.wrap(answer, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
        return answer.copyOf(minOf(length, HEADER + dataLength))
    }

    /**
     * The slot status is the low two bits of header byte 7, the same scale that ABSENT is compared
     * on.
     */
    private fun status(answer: ByteArray) = answer[7].toInt() and 0x03

    /**
     * True when the reply ends in the status bytes 90 00. Shorter replies are not ok.
     */
    private fun ok(answer: ByteArray) =
        answer.size >= 2 && answer[answer.size - 2] == 0x90.toByte() && answer[answer.size - 1] == 0.toByte()

    /**
     * Takes the first bulk endpoint in the requested direction, or null if there is none.
     */
    private fun endpoint(reader: UsbInterface, direction: Int) = (0 until reader.endpointCount).map { reader.getEndpoint(it) }
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }

    companion object {
        private const val ABSENT = 2
        private const val HEADER = 10
        private const val POLL_MS = 300L
        private const val TIMEOUT_MS = 1000
        private const val GET_SLOT_STATUS = 0x65.toByte()
        private const val POWER_ON = 0x62.toByte()
        private const val XFR_BLOCK = 0x6F.toByte()
        private const val DATA_BLOCK = 0x80.toByte()
        private const val CLA = 0xFF.toByte()
        private const val LOAD_KEY = 0x82.toByte()
        private const val AUTHENTICATE = 0x86.toByte()
        private const val READ = 0xB0.toByte()
        private const val UPDATE = 0xD6.toByte()
        private const val KEY_TYPE_A = 0x60.toByte()

        /** The PC/SC ATR of a MIFARE Classic 1K or 4K storage card. */
        private val STORAGE_CARD_ATR = byteArrayOf(0x3B, 0x8F.toByte(), 0x80.toByte(), 0x01, 0x80.toByte(), 0x4F, 0x0C,
            0xA0.toByte(), 0x00, 0x00, 0x03, 0x06, 0x03, 0x00)

        /**
         * The ATR must be longer than the 14-byte pattern, start with it, and have 1 or 2 in the
         * next byte. A 14-byte ATR or a null ATR returns false.
         */
        fun isStorageCardAtr(atr: ByteArray?) = atr != null && atr.size > STORAGE_CARD_ATR.size &&
            atr.copyOf(STORAGE_CARD_ATR.size).contentEquals(STORAGE_CARD_ATR) && atr[STORAGE_CARD_ATR.size].toInt() in 1..2
    }
}
