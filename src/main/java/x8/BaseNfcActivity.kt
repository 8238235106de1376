/*
 * Wraps Android's NFC reader mode for subclasses. startTagReading and stopTagReading switch it on
 * and off, the callback moves each discovered tag onto the UI thread, and readCard runs card I/O
 * on a new thread and posts exactly one outcome back. On devices without the NFC feature, both
 * switches do nothing.
 */
package x8

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareClassic
import logging.Logger
import y8.BaseReaderActivity
import java.io.IOException
import kotlin.concurrent.thread

/** Base of the NFC screens: while tag reading runs, each tag found reaches onTagDiscovered on the UI thread. */
abstract class BaseNfcActivity : BaseReaderActivity() {

    /**
     * Reader mode calls this off the UI thread, so the call to onTagDiscovered is moved onto the
     * UI thread.
     */
    private val readerCallback = NfcAdapter.ReaderCallback { tag -> runOnUiThread { onTagDiscovered(tag) } }

    abstract fun onTagDiscovered(tag: Tag)

    fun startTagReading() {
        // Polls NFC-A tags only and skips the NDEF check, so tags reach the callback without an
        // NDEF message being read first.
        adapter()?.enableReaderMode(this, readerCallback,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    fun stopTagReading() {
        adapter()?.disableReaderMode(this)
    }

    /**
     * Connects to the card and runs work in the background; the outcome it returns runs on the UI
     * thread, or onLost if the card left the field, or onFailure if it could not be read.
     */
    fun readCard(mfc: MifareClassic, logger: Logger, onLost: () -> Unit, onFailure: () -> Unit, work: (MifareClassic) -> () -> Unit) {
        thread {
            val outcome = try {
                // use closes the connection when work returns or throws, before the outcome is
                // posted.
                mfc.use {
                    it.connect()
                    work(it)
                }
            } catch (e: TagLostException) {
                // TagLostException is itself an IOException, so it has to be caught first for
                // onLost to be reached.
                onLost
            } catch (e: IOException) {
                logger.error(e.toString())
                onFailure
            }
            runOnUiThread(outcome)
        }
    }

    private fun adapter() =
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) NfcAdapter.getDefaultAdapter(this) else null
}
