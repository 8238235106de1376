/*
 * Exercises AccountActivity and its fragments, BiometricSupport and AccountSettingsActivity
 * against the server's AccountRoutes state. shown reads whichever fragment fills the account
 * container. signInWith walks from the login button through the email form. rule.signIn presets a
 * signed-in account when a test should begin past the login. Outcomes are read from fragments,
 * toasts, started intents, the server state and the local AccountStore.
 */
package com.calsara.wiu.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import cb.ApiError
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.bip.click
import com.calsara.wiu.bip.BipCenterActivity
import com.calsara.wiu.stubs.AccountRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.calsara.wiu.testing.signIn
import com.calsara.wiu.testing.text
import com.calsara.wiu.testing.type
import com.calsara.wiu.user.ui.settings.AccountSettingsActivity
import d8.PinVerificationException
import nc.AccountStore
import nc.BiometricSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import qc.AccountInfoFragment
import qc.AccountLoginFragment
import qc.EnrolmentFragment
import qc.LoginFragment
import rc.ResultCallback
import w8.Card
import z8.PinService

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent = Intent(app, AccountActivity::class.java)) =
        Robolectric.buildActivity(AccountActivity::class.java, intent).setup()

    /**
     * Returns null while no fragment is in the container.
     */
    private fun AccountActivity.shown() = supportFragmentManager.findFragmentById(R.id.activity_account_container)

    private fun AccountActivity.signInWith(password: String) = apply {
        click(R.id.login_button)
        // The email and password fields exist only inside AccountLoginFragment, so typing waits
        // for it.
        Settle.until { shown() is AccountLoginFragment }
        type(R.id.email, "ana@x.cl")
        type(R.id.password, password)
        click(R.id.submit_button)
    }

    @Test
    fun signInOffersBipQrThenShowsTheAccount() {
        val controller = start()
        val activity = controller.get().signInWith("pw")
        assertTrue(Settle.until { activity.shown() is EnrolmentFragment })
        // Coming back to the screen keeps the offer.
        controller.pause().stop().restart().resume()
        assertTrue(activity.shown() is EnrolmentFragment)
        assertTrue(BiometricSupport.isLoggedIn())
        assertEquals("ana@x.cl", rule.state(AccountRoutes.State::class.java).sessions.values.single())
        activity.click(R.id.later_button)
        // Choosing later replaces the offer with AccountInfoFragment, whose title "Mi cuenta" must
        // be visible.
        Settle.until { activity.shown() is AccountInfoFragment }
        assertEquals("Mi cuenta", activity.titleView?.text.toString())
        assertTrue(activity.titleView!!.isShown)
    }

    @Test
    fun signInFromEnrolmentFinishes() {
        // When started through createIntent, a successful sign-in finishes the activity instead of
        // showing the offer.
        val activity = start(AccountActivity.createIntent(app)).get().signInWith("pw")
        assertTrue(Settle.until { activity.isFinishing })
        assertFalse(activity.shown() is EnrolmentFragment)
    }

    @Test
    fun wrongPasswordReturnsToLogin() {
        // The account already exists with password "pw", so signing in with "otra" must fail.
        rule.state(AccountRoutes.State::class.java).apply { signIn("ana@x.cl") }.account("ana@x.cl").password = "pw"
        val activity = start().get().signInWith("otra")
        assertTrue(Settle.until { activity.shown() is LoginFragment })
        assertEquals("No se pudo iniciar sesión", ShadowToast.getTextOfLatestToast())
        assertFalse(BiometricSupport.isLoggedIn())
    }

    @Test
    fun loginAskedWhileStoppedIsReplayedAtStart() {
        // State is saved before stop, so the login asked for here does not change the fragment
        // yet. AccountLoginFragment appears only after the activity starts again.
        val controller = start().pause().saveInstanceState(Bundle()).stop()
        controller.get().onAccountLogin()
        assertTrue(controller.get().shown() is LoginFragment)
        controller.restart().start()
        assertTrue(Settle.until { controller.get().shown() is AccountLoginFragment })
    }

    @Test
    fun signedInShowsTheAccountAndOpensTheBipCenter() {
        rule.signIn("ana@x.cl")
        val activity = start().recreate().get()
        // After recreate() exactly one fragment is attached, so no second copy is added on
        // recreation.
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertEquals("ana@x.cl", activity.window.decorView.text(R.id.account_email))
        activity.click(R.id.bip_center_button)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BipCenterActivity::class.java.name, next.component?.className)
        // The Bip centre opens with TO_ENROLLMENT true, and the account screen finishes.
        assertTrue(next.getBooleanExtra("TO_ENROLLMENT", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun upWithForceToMainOpensMain() {
        // With force_to_main set, the up button opens MainActivity and finishes this screen.
        val activity = start(Intent(app, AccountActivity::class.java).putExtra("force_to_main", true)).get()
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clearCredentialsSignsOutAndDropsBipQr() {
        rule.signIn("ana@x.cl")
        PinService().savePin(app, "1234")
        Card.add(Card("90000001", "Mi QR", Card.CardType.Virtual))
        Card.add(Card("12345678", "Casa"))
        var succeeded = false
        // succeeded is checked right after the call with no waiting, so this callback must run
        // synchronously.
        BiometricSupport.clearCredentials(object : ResultCallback {
            override fun onSuccess() { succeeded = true }
            override fun onError(error: ApiError) {}
        })
        assertTrue(succeeded)
        assertFalse(BiometricSupport.isLoggedIn())
        // Only the virtual card is removed; the physical card stays as it was.
        assertEquals(listOf(Card("12345678", "Casa")), Card.allCards())
        // The saved PIN is gone, so verifying "1234" now throws PinVerificationException.
        assertEquals(PinVerificationException::class.java, runCatching { PinService().verifyPin(app, "1234") }.exceptionOrNull()?.javaClass)
    }

    private fun settings() = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()

    /**
     * Fills the nickname and email fields of the settings screen and presses submit.
     */
    private fun submit(activity: Activity, nickname: String, email: String) {
        activity.type(R.id.user_nickname_edit_text, nickname)
        activity.type(R.id.user_email_edit_text, email)
        activity.click(R.id.submit_button)
    }

    @Test
    fun profileIsSavedOnTheServerAndInTheStore() {
        val state = rule.signIn("ana@x.cl", "Ana")
        val activity = settings()
        assertEquals("Ana", activity.window.decorView.text(R.id.user_nickname_edit_text))
        assertEquals("ana@x.cl", activity.window.decorView.text(R.id.user_email_edit_text))
        submit(activity, "Nuevo", "b@x.cl")
        assertTrue(Settle.until { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The server account under the new email carries the new nickname, and the local store
        // holds both new values.
        assertEquals("Nuevo", state.account("b@x.cl").nickname)
        val stored = AccountStore().load()!!
        assertEquals("Nuevo" to "b@x.cl", stored.nickname to stored.credentials.email)
    }

    @Test
    fun eachProfileRuleStopsTheSaveWithItsToast() {
        val state = rule.signIn("ana@x.cl", "Ana")
        val activity = settings()
        // fifty is 44 "a" characters plus "@x.com", 50 characters in all. "a$fifty" is therefore
        // 51 characters, one over the limit.
        val fifty = "a".repeat(44) + "@x.com"
        listOf(
            Triple("", "ana@x.cl", "Debes ingresar un nickname"),
            Triple("n".repeat(31), "ana@x.cl", "Ingresa un nick con menos de 30 caracteres"),
            Triple("Ana", "a$fifty", "Ingresa un email con menos de 50 caracteres"),
            Triple("Ana", "", "Debes ingresar una dirección de email"),
            Triple("Ana", "a@b", "Email ingresado no es válido")
        ).forEach { (nickname, email, toast) ->
            submit(activity, nickname, email)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // A failed check shows its toast and never leaves the loading layout visible.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_layout).visibility)
        }
        state.signIn("otra@x.cl")
        submit(activity, "Ana", "otra@x.cl")
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == "No se pudo guardar, intente mas tarde" })
        assertEquals("ana@x.cl", AccountStore().load()!!.credentials.email)
        // A 30-character nickname and a 50-character email are accepted, so both limits include
        // their maximum.
        submit(activity, "n".repeat(30), fifty)
        assertTrue(Settle.until { activity.isFinishing })
        assertEquals(fifty, state.account(fifty).email)
    }
}
