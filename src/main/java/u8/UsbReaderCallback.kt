/*
 * UsbHelper's poll calls these on the main thread, with onStateChange before onCardReady.
 */
package u8

/** Hears a USB reader's slot: each change of its status, and each card put on it. */
interface UsbReaderCallback {
    fun onCardReady()
    fun onStateChange(status: Int)
}
