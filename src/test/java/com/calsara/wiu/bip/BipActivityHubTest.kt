/*
 * Robolectric tests that tap the bip hub and center screens and check which screen each tap leads
 * to, by reading the class name and extras of the intent returned by next(). Every test shares a
 * ServerRule and starts with the center's stored tab set back to 0. NFC and USB host support are
 * set with nfc and usbHost before a hub is started, and the routing these tests expect changes
 * with those settings. Saved cards and sign-in state are set up through Card.add and rule.signIn
 * before the center opens.
 */
package com.calsara.wiu.bip

import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.calsara.wiu.R
import com.calsara.wiu.bip.actions.BipIncompatibleActivity
import com.calsara.wiu.bip.actions.activateCard.BipNFCActivateActivity
import com.calsara.wiu.bip.actions.activateCard.BipUSBActivateActivity
import com.calsara.wiu.bip.actions.addCard.BipAddManualActivity
import com.calsara.wiu.bip.actions.autoLoadCard.BipAutoLoadActivity
import com.calsara.wiu.bip.actions.detailCard.BipDetailCardActivity
import com.calsara.wiu.bip.actions.loadCard.BipLoadActivity
import com.calsara.wiu.bip.actions.readCard.BipNFCReadActivity
import com.calsara.wiu.stubs.StandInReader
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.signIn
import com.calsara.wiu.user.ui.AccountActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import w8.Card

@RunWith(RobolectricTestRunner::class)
class BipActivityHubTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * The tab chosen through setSelectedTab stays set from one start to the next, as
     * centerKeepsTheLastTab shows. Without this reset, a test that sets tab 1 could make later
     * center starts open on the cards tab.
     */
    @Before
    fun firstTab() = BipCenterActivity.setSelectedTab(0)

    @Test
    fun withoutNfcOrUsbActivateAndBalanceShowTheIncompatibleScreen() {
        // With neither NFC nor USB host enabled, activate opens the incompatible screen. Check
        // balance opens a screen whose only checked detail is its "title" extra.
        val hub = start(BipActivityHub::class.java)
        assertEquals("Centro bip!", hub.title)
        hub.click(R.id.activate_layout)
        // The incompatible screen is started with the hub's own intent, so it gets whatever extras
        // the hub attached.
        val incompatible = start(BipIncompatibleActivity::class.java, hub.next())
        assertEquals("Activar carga", incompatible.title)
        incompatible.click(R.id.back_button)
        assertTrue(incompatible.isFinishing)
        hub.click(R.id.check_balance_layout)
        assertEquals("Consulta tu saldo", hub.next().getStringExtra("title"))
    }

    @Test
    fun withNfcEachRowOpensItsScreen() {
        nfc(true)
        val hub = start(BipActivityHub::class.java)
        // Each row id maps to the screen it must open when NFC is on. Activate and balance pick
        // their NFC versions here.
        val rows = mapOf(
            R.id.activate_layout to BipNFCActivateActivity::class.java,
            R.id.check_balance_layout to BipNFCReadActivity::class.java,
            R.id.my_cards_layout to BipCenterActivity::class.java,
            R.id.load_layout to BipLoadActivity::class.java,
            R.id.auto_reload_layout to BipAutoLoadActivity::class.java
        )
        rows.forEach { (row, type) ->
            hub.click(row)
            val next = hub.next()
            assertEquals(type.name, next.screen)
            // None of these hub launches may set the enrolment or card-present flags. BipCardTest
            // checks that the detail's load button does set BIP_CARD_PRESENT.
            assertFalse(next.getBooleanExtra("TO_ENROLLMENT", false) || next.getBooleanExtra("BIP_CARD_PRESENT", false))
        }
    }

    @Test
    fun usbHostTakesUsbWithAReaderOrWithNfcOffElseNfc() {
        usbHost()
        // The three cases work out as follows: NFC off with no reader gives USB, NFC on with no
        // reader gives NFC, and NFC on with a reader gives USB. So a plugged reader takes priority
        // over NFC, and USB is also the fallback when NFC is off.
        val screens = listOf(false to false, true to false, true to true).map { (nfcOn, reader) ->
            nfc(nfcOn)
            // A reader is plugged in only for the last case, so the first two cases run without
            // one.
            if (reader) StandInReader().plugIn(app, null)
            // A new hub is started for each case so that it sees the NFC and reader settings
            // current at that point.
            start(BipActivityHub::class.java).apply { click(R.id.activate_layout) }.next().screen
        }
        val usb = BipUSBActivateActivity::class.java.name
        assertEquals(listOf(usb, BipNFCActivateActivity::class.java.name, usb), screens)
    }

    @Test
    fun centerKeepsTheLastTabAndListsSavedCards() {
        Card.add(Card("12345678", "Casa"))
        BipCenterActivity.setSelectedTab(1)
        val center = start(BipCenterActivity::class.java)
        assertEquals("Mis tarjetas", center.title)
        // Because setSelectedTab(1) ran before the start, the pager opens on the second page.
        assertEquals(1, center.findViewById<ViewPager>(R.id.view_pager).currentItem)
        val tabs = center.findViewById<TabLayout>(R.id.sliding_tabs)
        assertEquals(listOf("BIP!QR", "TARJETAS BIP!"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })

        // Tapping a saved physical card opens its detail with BIP_IS_REAL true. The default passed
        // is false, so the extra has to be present and true.
        center.findViewById<LinearLayout>(R.id.cards_list).getChildAt(0).performClick()
        val detail = center.next()
        assertEquals(BipDetailCardActivity::class.java.name, detail.screen)
        assertEquals("12345678", detail.getStringExtra("BIP_CARD"))
        assertTrue(detail.getBooleanExtra("BIP_IS_REAL", false))
        center.click(R.id.add_card_button)
        assertEquals(BipAddManualActivity::class.java.name, center.next().screen)

        val enrolment = start(BipCenterActivity::class.java, BipCenterActivity.createIntent(app))
        assertEquals(0, enrolment.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun qrTabAsksToSignInOrOpensTheVirtualCard() {
        // When signed out, the enrol button leads to AccountActivity with FROM_ENROLMENT set.
        start(BipCenterActivity::class.java).apply { click(R.id.enrol_button) }.next().let {
            assertEquals(AccountActivity::class.java.name, it.screen)
            assertTrue(it.getBooleanExtra("FROM_ENROLMENT", false))
        }
        rule.signIn("ana@x.cl")
        Card.add(Card("90000001", "Mi QR", Card.CardType.Virtual))
        // After sign-in, tapping the QR card opens the saved Virtual card with BIP_IS_REAL false.
        // The default passed is true, so the extra has to be present and false.
        start(BipCenterActivity::class.java).apply { click(R.id.qr_card) }.next().let {
            assertEquals("90000001", it.getStringExtra("BIP_CARD"))
            assertFalse(it.getBooleanExtra("BIP_IS_REAL", true))
        }
    }
}
