/*
 * Tests the bip! card reading screens end to end under Robolectric. `StandInCard` stands for NFC
 * tags and USB readers, and a stub server held by `ServerRule` stands for the card back end. Each
 * test checks which fragment is shown and which texts are visible. Results arrive after the looper
 * and real time have moved on, so tests poll with `await` rather than idling once. Every activity
 * built through `start` is recorded so that `close` can tear it down after the test.
 */
package com.calsara.wiu.bip.actions

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.calsara.wiu.R
import com.calsara.wiu.bip.actions.activateCard.BipNFCActivateActivity
import com.calsara.wiu.bip.actions.activateCard.BipUSBActivateActivity
import com.calsara.wiu.bip.actions.addCard.BipAddCardNFCActivity
import com.calsara.wiu.bip.actions.addCard.BipAddCardUSBActivity
import com.calsara.wiu.bip.actions.readCard.BipNFCReadActivity
import com.calsara.wiu.bip.actions.readCard.BipUSBReadActivity
import com.calsara.wiu.bip.indra.comms.server.GsonHelper
import com.calsara.wiu.stubs.BipCardsRoutes
import com.calsara.wiu.stubs.CardReadingRoutes
import com.calsara.wiu.stubs.StandInCard
import com.calsara.wiu.stubs.StandInReader
import com.calsara.wiu.stubs.StubServer
import com.calsara.wiu.testing.ServerRule
import f8.CardResultFragment
import g8.CardAddedFragment
import g8.CardReadFragment
import k8.ReadFragment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CardReadingTest {
    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This list holds only the controllers built by `start`. Activities built any other way are
     * not torn down by `close`.
     */
    private val started = mutableListOf<ActivityController<*>>()
    private val number = "0012345678"
    /**
     * Each test gets a fresh card with balance 1000. The activation tests expect 1000 plus the
     * pending 2000, which gives 3000.
     */
    private val card = StandInCard.issued(number, 1000)
    /**
     * This is read from the rule on every access, so it shows the stub server's accounts as they
     * are at that moment.
     */
    private val accounts get() = rule.state(BipCardsRoutes.State::class.java).cards

    @Before
    fun nfcOn() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)

    @After
    fun close() = started.forEach { it.pause().stop().destroy() }

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).also { started.add(it) }.setup().get()

    /**
     * This delivers the tag through the shadowed adapter, as if the card had been held to the
     * phone.
     */
    private fun tap(tag: Tag) = shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)

    /**
     * Each call makes a new reader. It is returned so a test can remove the card or report it
     * again.
     */
    private fun plugIn(card: StandInCard?) = StandInReader().plugIn(app, card)

    /**
     * This puts the card's account on the stub server and queues one pending load of 2000 for
     * activation to write.
     */
    private fun pendingLoad() = rule.state(BipCardsRoutes.State::class.java).putCard(number, false, 1000).pendingAmounts.add(2000)

    /** Runs the main looper, its clock 100 ms a turn, until the condition holds (5 s at most). */
    private fun await(condition: () -> Boolean) {
        // The deadline uses the wall clock, not looper time. Each turn also moves the looper clock
        // 100 ms, so 5 real seconds can cover far more looper time.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            // The condition is checked before any idling. If it already holds, the loop returns
            // without running the looper at all.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives work off the main thread time to post its results.
            Thread.sleep(10)
        }
    }

    /**
     * Only fragment activities work here: any other activity throws a cast error. The tag is
     * "bip_reader" on most screens and "bip_loader" on the USB add screen.
     */
    private fun Activity.shown(tag: String) = (this as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)

    private fun Activity.screen(): String {
        // This walks depth first. A view that is not shown prunes its whole subtree, and blank
        // texts are skipped.
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // For example, a read card gives "Tarjeta 0012345678|Saldo: $1.000 (NFC)".
        return texts(findViewById(R.id.fragment_container)).joinToString("|")
    }

    private fun assertActivated(activity: Activity) {
        // Activation adds the pending 2000 to the card's 1000, leaving 3000 on the card and 0
        // pending on the server.
        await { activity.shown("bip_reader") is CardResultFragment }
        assertEquals("Cargas activadas|Carga de \$2.000 activada|Saldo actual: \$3.000", activity.screen())
        assertEquals(3000, card.balance())
        assertEquals(0, accounts[number]!!.pending())
    }

    @Test
    fun nfcActivationWritesThePendingLoadOnTheCard() {
        // The load is queued before the activity starts, so it already exists on the server when
        // the card is read.
        pendingLoad()
        val activity = start(BipNFCActivateActivity::class.java)
        assertEquals("Acerca tu tarjeta al teléfono", activity.screen())
        tap(card.tag())
        assertActivated(activity)
    }

    @Test
    fun usbActivationConfirmsTheWriteInASecondRound() {
        pendingLoad()
        val activity = start(BipUSBActivateActivity::class.java)
        // On USB, plugging in the card is the only trigger; no tap is needed.
        plugIn(card)
        assertActivated(activity)
    }

    @Test
    fun aReadCardOpensTheNamingForm() {
        val nfc = start(BipAddCardNFCActivity::class.java)
        tap(card.tag())
        await { nfc.shown("bip_reader") is CardAddedFragment }
        assertTrue(nfc.screen().contains(number))

        val usb = start(BipAddCardUSBActivity::class.java)
        plugIn(card)
        // The USB add screen tags its fragment "bip_loader", unlike the NFC one.
        await { usb.shown("bip_loader") is CardAddedFragment }
        assertTrue(usb.screen().contains(number))
        // Adding the card recorded its 1000 balance on the server account.
        assertEquals(1000, accounts[number]!!.balance)
    }

    @Test
    fun theCardReportedAgainDuringAUsbReadStartsNoSecondRead() {
        val requests = AtomicInteger()
        val answer = CountDownLatch(1)
        // The handler blocks on the latch, so the first request stays open while the reader
        // reports the card a second time.
        rule.server.on("POST", "/v1/cards/operation") {
            requests.incrementAndGet()
            answer.await(5, TimeUnit.SECONDS)
            StubServer.Reply(500, "{}")
        }
        start(BipAddCardUSBActivity::class.java)
        val reader = plugIn(card)
        // The card is reported again only after the first request has reached the server.
        await { requests.get() == 1 }
        reader.plugIn(app, card)
        // Ten turns give 1 s of looper time and about 200 ms of real time, in which a second read
        // would have reached the server.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        // Releasing the latch lets the blocked handler reply, so the server thread does not sit
        // out its 5 s timeout.
        answer.countDown()
        assertEquals(1, requests.get())
    }

    @Test
    fun manualEntryOpensTheEmptyForm() {
        // Both add screens are checked, and each has its own "enter by hand" button.
        for (type in listOf(BipAddCardNFCActivity::class.java, BipAddCardUSBActivity::class.java)) {
            val activity = start(type)
            activity.findViewById<View>(R.id.reader_manual_add).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // `single()` fails if there is no fragment or more than one.
            val form = activity.supportFragmentManager.fragments.single()
            // A form with no "card" argument is the empty, hand-filled one.
            assertTrue(form is CardAddedFragment && form.requireArguments().getSerializable("card") == null)
        }
    }

    @Test
    fun balanceShowsTheCardsNumberAndBalance() {
        val nfc = start(BipNFCReadActivity::class.java)
        tap(card.tag())
        await { nfc.shown("bip_reader") is ReadFragment }
        val other = StandInCard.issued("0099999999", 5)
        // A second tap while the first card's result is showing must be ignored. After a further
        // second of looper time the screen still shows the first card.
        tap(other.tag())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Tarjeta $number|Saldo: \$1.000 (NFC)", nfc.screen())
        // The reader shown again reads the next card.
        nfc.onReadInterrupted()
        tap(other.tag())
        // The balance 5 shows as "$5", with no thousands separator.
        await { nfc.screen() == "Tarjeta 0099999999|Saldo: \$5 (NFC)" }

        val usb = start(BipUSBReadActivity::class.java)
        plugIn(card)
        await { usb.shown("bip_reader") is ReadFragment }
        assertEquals("Tarjeta $number|Saldo: \$1.000 (lector USB)", usb.screen())
    }

    @Test
    fun cardApiJsonCarriesBytesAsBase64AndDatesAsEpochMillis() {
        // Byte arrays become Base64 strings: bytes 1, 2, 3 give "AQID", and the same string reads
        // back into the same bytes.
        assertEquals("\"AQID\"", GsonHelper.gson.toJson(byteArrayOf(1, 2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), GsonHelper.gson.fromJson("\"AQID\"", ByteArray::class.java))
        // Dates are written as a bare number of epoch milliseconds, not as a quoted string.
        assertEquals("1500", GsonHelper.gson.toJson(Date(1500)))
    }

    @Test
    fun anotherKindOfTagShowsTheErrorAndRetryPromptsAgain() {
        // All three NFC screens share the same error and retry path.
        for (type in listOf(BipNFCActivateActivity::class.java, BipAddCardNFCActivity::class.java, BipNFCReadActivity::class.java)) {
            val activity = start(type)
            tap(card.otherTag())
            await { activity.shown("bip_reader") is ReadFragment }
            assertEquals("No pudimos leer tu tarjeta|Reintentar", activity.screen())
            activity.findViewById<View>(R.id.read_retry).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The check is `startsWith` because the prompt can be followed by more text, such as
            // the manual-entry link.
            assertTrue(activity.screen().startsWith("Acerca tu tarjeta al teléfono"))
        }
    }

    @Test
    fun aCardLostMidReadAsksToHoldItNear() {
        val activity = start(BipNFCReadActivity::class.java)
        // This card is built with `loseAfter(2)`, so it goes away in the middle of the read.
        tap(card.loseAfter(2).tag())
        await { activity.screen().contains("Mantén tu tarjeta cerca del teléfono") }
    }

    @Test
    fun withoutPendingLoadsNfcShowsTheBalanceAndUsbTheError() {
        // With no load to write, the NFC screen shows the result fragment with the balance, while
        // the USB screen below ends on the read fragment's error.
        val nfc = start(BipNFCActivateActivity::class.java)
        tap(card.tag())
        await { nfc.shown("bip_reader") is CardResultFragment }
        assertEquals("No tienes cargas por activar. Saldo: \$1.000", nfc.screen())

        val usb = start(BipUSBActivateActivity::class.java)
        plugIn(card)
        await { usb.shown("bip_reader") is ReadFragment }
    }

    @Test
    fun aBlankCardOnUsbActivationIsLeftAsItIs() {
        pendingLoad()
        val blank = StandInCard.blank()
        val activity = start(BipUSBActivateActivity::class.java)
        plugIn(blank)
        await { activity.shown("bip_reader") is ReadFragment }
        // A null balance means nothing was written to the blank card, and the pending 2000 stays
        // on the server.
        assertEquals(null, blank.balance())
        assertEquals(2000, accounts[number]!!.pending())
    }

    @Test
    fun anotherCardTechnologyOnTheUsbReaderStartsNoRead() {
        val activity = start(BipAddCardUSBActivity::class.java)
        // The reader starts empty, then reports a card of another technology, which must leave the
        // prompt and the accounts untouched.
        plugIn(null).insertOther()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Pon tu tarjeta en el lector USB|Ingresar número a mano", activity.screen())
        assertTrue(accounts.isEmpty())
    }

    @Test
    fun aServerDownEndsUsbBalanceOnTheError() {
        // The server is stopped before the activity starts, so the first server call already
        // fails.
        rule.server.stop()
        val activity = start(BipUSBReadActivity::class.java)
        plugIn(card)
        await { activity.shown("bip_reader") is ReadFragment }
        assertEquals("No pudimos leer tu tarjeta|Reintentar", activity.screen())
    }

    @Test
    fun aCardRemovedBetweenActivationRoundsKeepsTheLoadPending() {
        pendingLoad()
        val activity = start(BipUSBActivateActivity::class.java)
        val reader = plugIn(card)
        // The card is pulled out only after the server has seen the first round. The write is then
        // never confirmed: the card keeps 1000 and the 2000 stays pending.
        await { rule.state(CardReadingRoutes.State::class.java).rounds.isNotEmpty() }
        reader.remove()
        await { activity.shown("bip_reader") is ReadFragment }
        assertEquals(1000, card.balance())
        assertEquals(2000, accounts[number]!!.pending())
    }
}
