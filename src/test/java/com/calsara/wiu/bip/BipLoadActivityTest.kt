/*
 * Robolectric tests for the card load and automatic reload screens. They cover mail checking, the
 * list of load options and payment results that depend on server-side card state. waitFor polls
 * until a view id exists. options checks that exactly one option with the given name is listed,
 * taps it and waits for the load group. pay enters an amount, taps pay and waits for the expected
 * result text.
 */
package com.calsara.wiu.bip

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import com.calsara.wiu.R
import com.calsara.wiu.bip.actions.autoLoadCard.BipAutoLoadActivity
import com.calsara.wiu.bip.actions.loadCard.BipLoadActivity
import com.calsara.wiu.stubs.BipCardsRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import w8.Card

@RunWith(RobolectricTestRunner::class)
class BipLoadActivityTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * Returns false if the view has still not appeared when the timeout ends. The default is 5000
     * ms, and aBadMailSendsNothing passes 300 to confirm quickly that the view never appears.
     */
    private fun Activity.waitFor(id: Int, timeoutMs: Long = 5000) = Settle.until(timeoutMs) { findViewById<View>(id) != null }

    private fun Activity.options(name: String) {
        assertTrue(waitFor(R.id.options_list))
        val list = findViewById<LinearLayout>(R.id.options_list)
        assertEquals(1, list.childCount)
        assertEquals(name, text(R.id.orcen_name))
        list.getChildAt(0).performClick()
        // This result is not asserted; autoLoadListsAutomaticOptionsOnly checks load_group's
        // visibility on its own.
        waitFor(R.id.load_group)
    }

    private fun BipLoadActivity.pay(amount: String, result: String) {
        type(R.id.amount, amount)
        click(R.id.pay_button)
        assertTrue(Settle.until { text(R.id.result_text) == result })
    }

    @Test
    fun onlineLoadIsPendingUntilThePaymentGoesThrough() {
        val cardStore = rule.state(BipCardsRoutes.State::class.java)
        val card = Card("12345678", "Casa")
        Card.add(card)
        val load = start(BipLoadActivity::class.java, BipLoadActivity.createCardIntent(app, card))
        assertEquals("Cargar tarjeta", load.title)
        load.type(R.id.mail, "a@b.cl")
        load.click(R.id.continue_button)
        load.options("Carga en línea")
        assertEquals("12345678", load.text(R.id.card_number))
        assertEquals("Saldo no disponible", load.text(R.id.balance_text))

        // The amounts work out as follows: 500 is refused and the server has no card; 2000 before
        // payment stays pending; 2000 after markPaid succeeds, with a balance of 0 and 2000 still
        // to activate.
        load.pay("500", "No se pudo realizar la carga")
        assertFalse(cardStore.cards.containsKey("12345678"))
        load.pay("2000", "Pago pendiente: la carga no se realizó")
        // The card now exists on the server, but pending() is 0 because the payment has not gone
        // through.
        assertEquals(0, cardStore.cards["12345678"]!!.pending())
        cardStore.markPaid("12345678")
        load.pay("2000", "Pago realizado. Saldo: $0, por activar: $2.000")
        // Only the paid load adds to pendingAmounts, and the earlier unpaid attempt leaves no
        // entry.
        assertEquals(listOf(2000), cardStore.cards["12345678"]!!.pendingAmounts)
    }

    @Test
    fun aBadMailSendsNothing() {
        val load = start(BipLoadActivity::class.java, BipLoadActivity.createIntent(app))
        load.type(R.id.card_number, "12345678")
        load.type(R.id.mail, "ab.cl")
        load.click(R.id.continue_button)
        // The mail "ab.cl" has no @, so the option list never shows up and an error shows instead.
        assertFalse(load.waitFor(R.id.options_list, 300))
        assertEquals("Ingresa un correo válido", load.text(R.id.error_text))
    }

    @Test
    fun autoLoadListsAutomaticOptionsOnly() {
        val auto = start(BipAutoLoadActivity::class.java)
        assertEquals("Recarga automática", auto.title)
        auto.options("Recarga automática")
        // The option is listed and tapped, but the manual load group stays hidden on the automatic
        // reload screen.
        assertEquals(View.GONE, auto.findViewById<View>(R.id.load_group).visibility)
    }

    @Test
    fun autoLoadWithTheServerDownShowsAToast() {
        // The server is stopped before the screen starts, so the screen's first request fails and
        // the error toast is shown.
        rule.server.stop()
        start(BipAutoLoadActivity::class.java)
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == "No se pudo iniciar el proceso de carga, inténtelo mas tarde" })
    }
}
