/*
 * Robolectric tests for the card screens: manual add, edit, the detail of physical and virtual
 * cards, and the detail's bottom sheet. Cards are saved with Card.add and read back with
 * Card.allCards. Server-side balances and sessions are set or inspected through the ServerRule's
 * route state objects. Asynchronous outcomes are awaited with Settle.until or idle. Confirmation
 * dialogs are accepted through confirm.
 */
package com.calsara.wiu.bip

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.calsara.wiu.R
import com.calsara.wiu.bip.actions.addCard.BipAddManualActivity
import com.calsara.wiu.bip.actions.detailCard.BipDetailCardActivity
import com.calsara.wiu.bip.actions.editCard.EditCardActivity
import com.calsara.wiu.bip.actions.loadCard.BipLoadActivity
import com.calsara.wiu.bip.actions.readCard.BipNFCReadActivity
import com.calsara.wiu.bip.virtual.pin.ChangePinActivity
import com.calsara.wiu.stubs.AccountRoutes
import com.calsara.wiu.stubs.BipCardsRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.calsara.wiu.testing.signIn
import com.google.android.material.bottomsheet.BottomSheetBehavior
import nc.BiometricSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import w8.Card
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BipCardTest {
    @get:Rule
    val rule = ServerRule()

    private val casa = Card("12345678", "Casa")

    /**
     * Saves the card before opening its detail, so tests that delete or rename it can compare
     * against Card.allCards afterwards.
     */
    private fun detail(card: Card): BipDetailCardActivity {
        Card.add(card)
        return start(BipDetailCardActivity::class.java, BipDetailCardActivity.createIntent(app, card))
    }

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Presses the positive button of the most recent dialog, then idles so the work it triggers
     * runs before any assertions. The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun manualAddSavesTheCardAndRefusesABadNumberOrName() {
        val add = start(BipAddManualActivity::class.java)
        assertEquals("Agregar tarjeta", add.title)
        assertFalse(add.visible(R.id.base_layout))
        // The first pair has letters in the number and the second has a blank name, so both saves
        // must be refused. Only the last error, the one about the name, is checked.
        mapOf("12a45" to "Casa", "12345678" to " ").forEach { (number, name) ->
            add.type(R.id.card_number, number)
            add.type(R.id.card_name, name)
            add.click(R.id.save_button)
        }
        assertEquals("Ingresa un nombre para tu tarjeta", add.text(R.id.error_text))
        assertEquals(emptyList<Card>(), Card.allCards())
        // The number field still holds 12345678 from the second attempt, so only the name needs to
        // be typed again.
        add.type(R.id.card_name, "Casa")
        add.click(R.id.save_button)
        assertEquals(listOf(casa), Card.allCards())
        assertTrue(add.isFinishing)
    }

    @Test
    fun editRenamesTheCardWithItsNumberLocked() {
        // A virtual card with the same number is saved first. The edit must rename only the
        // physical card and keep the virtual one first in the list.
        val qr = Card("12345678", "QR", Card.CardType.Virtual)
        Card.add(qr)
        Card.add(casa)
        val edit = start(EditCardActivity::class.java, EditCardActivity.createIntent(app, casa))
        assertEquals("Editar tarjeta", edit.title)
        // The number field is a container, and the EditText inside it is the one that must be
        // disabled.
        assertFalse(edit.findViewById<View>(R.id.card_number).findViewById<EditText>(R.id.edit_text).isEnabled)
        edit.type(R.id.card_name, "Oficina")
        edit.click(R.id.save_button)
        assertEquals(listOf(qr, Card("12345678", "Oficina")), Card.allCards())
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The edit returns RESULT_OK with the card number under "result", which is the same form
        // realCardLoadsAndReloadsAfterEdit passes back to the detail.
        assertEquals("12345678", shadowOf(edit).resultIntent.getStringExtra("result"))
    }

    @Test
    fun realCardShowsItsBalanceAndIsDeleted() {
        // The server reports this card with a balance of 1500 and one pending amount of 2000.
        rule.state(BipCardsRoutes.State::class.java).putCard("12345678", false, 1500).pendingAmounts.add(2000)
        val detail = detail(casa)
        assertEquals("Detalle bip!", detail.title)
        assertFalse(detail.visible(R.id.close_account) || detail.visible(R.id.read_button))
        // Both amounts are shown with a dot as the thousands separator, and the pending part is
        // shown in parentheses.
        assertTrue(Settle.until { detail.text(R.id.balance_text) == "$1.500 (+$2.000 por activar)" })
        detail.click(R.id.delete_card)
        confirm()
        assertEquals(emptyList<Card>(), Card.allCards())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun realCardLoadsAndReloadsAfterEdit() {
        val detail = detail(casa)
        detail.click(R.id.load_card)
        val load = detail.next()
        assertEquals(BipLoadActivity::class.java.name, load.screen)
        assertTrue(load.getBooleanExtra("BIP_CARD_PRESENT", false))
        detail.click(R.id.edit_card)
        // The edit screen is launched for a result with request code 1, and the result is
        // delivered back through that request.
        val edit = shadowOf(detail).nextStartedActivityForResult
        assertEquals(1, edit.requestCode)
        // The renamed copy is stored before the result arrives, so when the detail reloads card
        // 12345678 it shows Oficina.
        Card.add(casa.copy(name = "Oficina"))
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra("result", "12345678"))
        idle()
        assertEquals("Oficina", detail.text(R.id.card_name))
    }

    @Test
    fun withNfcReadButtonOpensTheNfcReadAndAnUnknownCardHasNoBalance() {
        nfc(true)
        val detail = detail(casa)
        // No server state is set for this card, so its balance shows as unavailable.
        assertTrue(Settle.until { detail.text(R.id.balance_text) == "Saldo no disponible" })
        detail.click(R.id.read_button)
        assertEquals(BipNFCReadActivity::class.java.name, detail.next().screen)
    }

    @Test
    fun virtualCardChangesPinAndClosesTheAccount() {
        rule.signIn("ana@x.cl")
        // A virtual card is opened after sign-in. It changes the title and the load label and
        // hides delete, edit and read.
        val detail = detail(Card("90000001", "Mi QR", Card.CardType.Virtual))
        assertEquals("bip!QR", detail.title)
        assertEquals("CARGAR BIP!QR", detail.text(R.id.charge_card_text))
        assertFalse(detail.visible(R.id.delete_card) || detail.visible(R.id.edit_card) || detail.visible(R.id.read_button))
        detail.click(R.id.edit_pin_card)
        assertEquals(ChangePinActivity::class.java.name, detail.next().screen)
        detail.click(R.id.close_account)
        // Idling first lets the work posted by the tap run before confirm looks up the latest
        // dialog.
        idle()
        confirm()
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == "Cuenta cerrada exitosamente" })
        assertFalse(BiometricSupport.isLoggedIn())
        // Closing the account clears the local login as well as every session held by the server.
        assertTrue(rule.state(AccountRoutes.State::class.java).sessions.isEmpty())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun sheetOpensOnTapAndFromTheMenu() {
        val detail = detail(casa)
        val behavior = BottomSheetBehavior.from(detail.findViewById<RelativeLayout>(R.id.bottom_sheet))
        // The sheet is tapped twice, then the menu item is clicked, with one second of looper time
        // after each step for the state to settle. The result shows that a tap toggles the sheet
        // open or shut and the menu item expands it.
        val states = listOf(R.id.bottom_sheet, R.id.bottom_sheet, R.id.fare_benefit_more).map {
            if (it == R.id.bottom_sheet) detail.click(it) else shadowOf(detail).clickMenuItem(it)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            behavior.state
        }
        assertEquals(listOf(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_EXPANDED), states)
    }
}
