/*
 * Support for the card screen tests built on Robolectric: these helpers declare the NFC and USB
 * host features, build an activity through its full setup, reach its views by id, read the next
 * activity it started and drain the main looper.
 */
package com.calsara.wiu.bip

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.calsara.wiu.drawables.RedEditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the bip! card screen tests. */
val app get() = RuntimeEnvironment.getApplication()

fun nfc(enabled: Boolean) {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    // The feature is declared before the adapter is looked up, so `enabled = false` gives a device
    // with NFC present but switched off.
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled)
}

fun usbHost() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)

fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
    Robolectric.buildActivity(type, intent).setup().get()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.type(id: Int, text: String) {
    findViewById<RedEditText>(id).text = text
}

fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

/**
 * The intent must name an explicit component, or the `!!` throws.
 */
val Intent.screen: String get() = component!!.className

fun idle() = shadowOf(Looper.getMainLooper()).idle()
