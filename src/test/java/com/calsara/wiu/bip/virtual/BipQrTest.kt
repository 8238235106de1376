/*
 * Drives the bip!QR screens under Robolectric against the stub server of `ServerRule`. It covers
 * enrolling a virtual card, with its error and sign-in branches, changing the PIN, and showing the
 * QR code. Server-backed steps are waited on with `Settle.until`, and purely local steps drain the
 * main looper directly. The `enrol` helper fills in the phone number and card name, continues,
 * types the PIN and submits, so the enrolment tests differ only in their intent and in how the
 * server answers.
 */
package com.calsara.wiu.bip.virtual

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import a9.PinEntryFragment
import c9.PinFragment
import cb.ServerConfig
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.click
import com.calsara.wiu.bip.virtual.enrolment.EnrolmentActivity
import com.calsara.wiu.bip.virtual.pin.ChangePinActivity
import com.calsara.wiu.bip.virtual.qr.GenerateQrActivity
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.calsara.wiu.testing.signIn
import com.calsara.wiu.testing.text
import com.calsara.wiu.testing.type
import com.calsara.wiu.testing.typePin
import com.calsara.wiu.user.ui.AccountActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import r9.ErrorFragment
import tc.TCCabin
import w8.Card
import z8.PinService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BipQrTest {
    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This reads the app's default preferences afresh on every access.
     */
    private val prefs get() = RedApplication.getDefaultPreferences()

    /**
     * This returns whichever fragment currently fills the activity's container.
     */
    private fun FragmentActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * The PIN and text helpers search from the window's decor view, which covers all of the
     * activity's window.
     */
    private val FragmentActivity.root: View get() = window.decorView

    private fun enrol(intent: Intent = Intent(app, EnrolmentActivity::class.java)) =
        Robolectric.buildActivity(EnrolmentActivity::class.java, intent).setup().get().apply {
            type(R.id.phone_number, "912345678")
            type(R.id.card_name, "Mi QR")
            click(R.id.continue_button)
            // The looper is drained so the PIN step is on screen before the PIN is typed.
            ShadowLooper.idleMainLooper()
            typePin(root, "1234")
            click(R.id.enrol_button)
        }

    @Test
    fun enrolmentStoresTheBipQrCardAndOpensTheQr() {
        val state = rule.signIn("ana@x.cl")
        // With "TO_ACTION" set, a successful enrolment finishes and opens the QR screen next.
        val activity = enrol(Intent(app, EnrolmentActivity::class.java).putExtra("TO_ACTION", true))
        assertTrue(Settle.until { activity.isFinishing })
        // Exactly one card is stored: the virtual card of the signed-in account, under the typed
        // name.
        assertEquals(listOf(Card(state.account("ana@x.cl").virtualCard, "Mi QR", Card.CardType.Virtual)), Card.allCards())
        // The PIN typed during enrolment is checked against the one `PinService` holds.
        PinService().verifyPin(app, "1234")
        assertEquals(GenerateQrActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun enrolmentFailuresShowTheErrorScreen() {
        rule.signIn("ana@x.cl")
        // No stub server listens at this address, so the enrolment call fails and the error screen
        // shows.
        ServerConfig.baseUrl = "http://127.0.0.1:9/"
        val activity = enrol()
        assertTrue(Settle.until { activity.shown() is ErrorFragment })
        // The real server address is restored before retry, so the retried enrolment succeeds and
        // the activity finishes.
        ServerConfig.baseUrl = rule.server.baseUrl()
        activity.click(R.id.retry_button)
        assertTrue(Settle.until { activity.isFinishing })

        // This account is already enrolled on the server, so enrolling again fails and shows the
        // server error message with a retry button.
        rule.signIn("otro@x.cl").enrol(rule.server, "otro@x.cl")
        val again = enrol()
        assertTrue(Settle.until { again.shown() is ErrorFragment })
        assertEquals("No pudimos crear tu cuenta bip!QR, inténtalo más tarde", again.root.text(R.id.error_message))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.retry_button).visibility)
    }

    @Test
    fun signedOutEnrolmentAsksForSignInThenGoesOn() {
        // No one is signed in, so the screen offers sign-in instead of the form.
        val controller = Robolectric.buildActivity(EnrolmentActivity::class.java).setup()
        controller.get().click(R.id.login_button)
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("FROM_ENROLMENT", false))
        rule.signIn("ana@x.cl")
        // Cycling through restart and resume makes the screen look at the session again. It now
        // finds a signed-in user and moves on to the PIN entry.
        controller.pause().stop().restart().start().resume()
        assertTrue(controller.get().shown() is PinEntryFragment)
    }

    @Test
    fun changePinChecksTheOldPinAndTheConfirmation() {
        PinService().savePin(app, "1234")
        val root = Robolectric.buildActivity(ChangePinActivity::class.java).setup().get().root
        // A wrong old PIN shows the error and empties the digit boxes, so the fourth box is blank.
        typePin(root, "9999")
        assertEquals("La clave PIN ingresada no calza con las credenciales almacenadas", root.text(R.id.error_text))
        assertEquals("", (root.findViewById<ViewGroup>(R.id.codeLayout).getChildAt(3) as android.widget.EditText).text.toString())
        // With the right old PIN, 5678 is taken as the new PIN, and the screen then asks for it
        // again to confirm.
        typePin(root, "1234")
        typePin(root, "5678")
        assertEquals("Confirma el nuevo N\ufffdmero PIN", root.text(R.id.pin_text))
        // A confirmation that does not match sends the screen back to the new-PIN prompt and turns
        // the first box red.
        typePin(root, "1111")
        assertEquals("Ingresa un nuevo N\ufffdmero PIN", root.text(R.id.pin_text))
        val box = root.findViewById<ViewGroup>(R.id.layout_background).getChildAt(0)
        assertEquals(R.drawable.background_radius_10dp_red, shadowOf(box.background).createdFromResId)
        // This time the new PIN and its confirmation match, so the change is saved and a toast
        // reports it.
        typePin(root, "5678")
        typePin(root, "5678")
        assertEquals("N\ufffdmero PIN actualizado exitosamente", ShadowToast.getTextOfLatestToast())
        PinService().verifyPin(app, "5678")
    }

    @Test
    fun qrIsDrawnAtFullBrightnessAndExpires() {
        val state = rule.signIn("ana@x.cl")
        val number = state.enrol(rule.server, "ana@x.cl")
        PinService().savePin(app, "1234")
        val controller = Robolectric.buildActivity(GenerateQrActivity::class.java).setup()
        val activity = controller.get()
        // `FLAG_SECURE` must be set on the window before the QR is shown.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val dialog = (activity.supportFragmentManager.findFragmentByTag("AddFareCardDialog") as DialogFragment).dialog as AlertDialog
        // Ticking "don't show" before confirming is what stores false under
        // "SHOULD_DISPLAY_GENERATION_DIALOG".
        dialog.findViewById<CheckBox>(R.id.dont_show_checkbox)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(false, prefs.getBoolean("SHOULD_DISPLAY_GENERATION_DIALOG", true))

        typePin(activity.root, "1234")
        ShadowLooper.idleMainLooper()
        activity.click(R.id.setup_button)
        assertTrue(Settle.until { activity.root.text(R.id.qr_info).startsWith("bip!QR $number") })
        val bitmap = (activity.findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap
        // The bitmap is read as 512 by 512 pixels, so the code image must be at least that size.
        val pixels = IntArray(512 * 512).also { bitmap.getPixels(it, 0, 512, 0, 0, 512, 512) }
        // The pixels are decoded with the ZXing QR reader, so the test checks what the code says,
        // not only that an image is there.
        val content = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(512, 512, pixels)))).text
        assertTrue(content.startsWith("$number:1:"))
        // A brightness of 1 is the window's maximum.
        assertEquals(1f, activity.window.attributes.screenBrightness)

        // After 61 s of looper time the code shows as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("Código expirado", activity.root.text(R.id.qr_info))
        controller.pause().stop()
        // When the screen stops, the brightness goes back to the stored "currentQRBrightness"
        // value, or 1 if none is stored.
        assertEquals(prefs.getFloat("currentQRBrightness", 1f), activity.window.attributes.screenBrightness)
    }

    @Test
    fun wrongPinShowsTheErrorAndRetryAsksAgain() {
        rule.signIn("ana@x.cl")
        PinService().savePin(app, "1234")
        TCCabin.prepare()
        // With the preference false, the generation dialog is not shown, as the next assertion
        // checks.
        prefs.edit().putBoolean("SHOULD_DISPLAY_GENERATION_DIALOG", false).apply()
        val activity = Robolectric.buildActivity(GenerateQrActivity::class.java).setup().get()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("AddFareCardDialog"))
        // 0000 does not match the saved 1234, so the error screen shows with the forgotten-PIN
        // link.
        typePin(activity.root, "0000")
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.forgot_pin_text).visibility)
        activity.click(R.id.retry_button)
        ShadowLooper.idleMainLooper()
        // Retrying returns to PIN entry.
        assertTrue(activity.shown() is PinFragment)
    }
}
