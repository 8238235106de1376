/*
 * Returns false when the device has no NFC adapter or NFC is turned off.
 */
package zc

import android.content.Context
import android.nfc.NfcAdapter

object NfcSupport {
    fun isEnabled(context: Context) = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
}
