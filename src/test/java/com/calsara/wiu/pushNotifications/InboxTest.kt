/*
 * Tests the push inbox and the message detail screen under Robolectric. Before each test, three
 * messages are delivered through the messaging service, stored, and posted to the status bar, and
 * the oldest is marked read. Every opened inbox controller is kept so that @After can close it.
 * The tests cover ordering, the unread count, and status bar clearing, as well as the redirect
 * taken before the app is ready. They also cover opening and deleting a message through its
 * detail, delayed deletion on swipe with undo, and a push arriving while the inbox is open. Date
 * formatting is tested on its own.
 */
package com.calsara.wiu.pushNotifications

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.splashScreen.SplashScreenActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access asks NotificationDatabase for its current instance.
     */
    private val store get() = NotificationDatabase.getInstance()
    /**
     * Snapshot of stored ids in ascending order, which the tests treat as delivery order: ids[0]
     * is "Desvío", ids[2] is "Aviso".
     */
    private val stored get() = store.observeAll().blockingFirst().map { it.id }.sorted()
    private lateinit var ids: List<Int>
    private val opened = mutableListOf<ActivityController<InboxActivity>>()

    /** Three messages delivered through the service, the oldest read, all shown in the status bar. */
    @Before
    fun threeMessages() {
        // Without this the inbox redirects to the splash screen instead of showing the list.
        RedApplication.setReady()
        store.deleteAll()
        listOf("Desvío", "Corte", "Aviso").forEach { push(it) }
        ids = stored
        store.setRead(ids[0], true)
    }

    /** An inbox left open would go on reloading, and clearing the status bar, in later tests. */
    @After
    fun closeInboxes() = opened.forEach { it.close() }

    /**
     * Delivers one data message with type "1"; the HTML in the body is stripped on the detail
     * screen.
     */
    private fun push(title: String) = Robolectric.setupService(PushNotificationMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId(title)
            .setData(mapOf("type" to "1", "title" to title, "sender" to "Red", "subtitle" to "s", "body" to "Hola <b>mundo</b>")).build())
    /**
     * Shadow of the notification manager; size() counts what is still posted in the status bar.
     */
    private val statusBar get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun inbox() = Robolectric.buildActivity(InboxActivity::class.java).setup().also { opened.add(it); idle() }
    private fun Activity.list() = findViewById<RecyclerView>(R.id.list_view)
    private fun Activity.shown() = (list().adapter as adapters.NotificationsAdapter).getItems().map { it.id }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Clicks a button of the most recent AlertDialog, then idles so its handler runs.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick().also { idle() }

    @Test
    fun inboxListsNewestFirstWithTheUnreadCountAndClearsTheStatusBar() {
        assertEquals(3, statusBar.size())
        val inbox = inbox().get()
        assertEquals(ids.reversed(), inbox.shown())
        // Two unread, because ids[0] was marked read in setup.
        assertEquals("2 mensajes sin leer", inbox.text(R.id.messages))
        assertEquals("Bandeja de entrada", inbox.title)
        assertEquals(0, statusBar.size())
    }

    @Test
    fun beforeTheAppIsReadyTheInboxGoesThroughTheSplashAndMainOpensIt() {
        // Resets the private static ready flag by reflection to act out a cold start; only
        // create() runs, since the activity finishes at once.
        RedApplication::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, false)
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).create().get()
        val next = shadowOf(inbox).nextStartedActivity
        assertTrue(inbox.isFinishing)
        assertEquals(SplashScreenActivity::class.java.name, next.component!!.className)
        // The splash intent carries key="key", and MainActivity given that extra opens the inbox.
        assertEquals("key", next.getStringExtra("key"))

        RedApplication.setReady()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("key", "key")).setup().get()
        assertEquals(InboxActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMessageOpensReadAndItsDetailDeletesItAfterConfirmation() {
        val controller = inbox()
        val inbox = controller.get()
        // Newest first gives rows ids[2], ids[1], ids[0], so row 1 is ids[1], "Corte". Opening it
        // marks it read: unread goes from 2 to 1.
        inbox.list().getChildAt(1).performClick()
        idle()
        val started = shadowOf(inbox).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(MessageDetailActivity::class.java.name, started.intent.component!!.className)
        assertEquals(ids[1], started.intent.getParcelableExtra<PushNotification>("notification")!!.id)
        assertEquals(1, started.intent.getIntExtra("position", -1))
        assertEquals("1 mensaje sin leer", inbox.text(R.id.messages))

        // The detail covers the inbox, which stops until the result comes back.
        controller.pause().stop()
        // The detail is built from the exact intent the inbox started.
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java, started.intent).setup().get()
        assertEquals("Corte", detail.title)
        assertEquals("De: Red", detail.text(R.id.notification_sender))
        assertEquals("Hola mundo", detail.text(R.id.long_message))
        detail.findViewById<View>(R.id.erase_button).performClick()
        // Cancelling keeps the message and the screen open; confirming deletes it and finishes
        // with RESULT_OK.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(detail.isFinishing)
        assertEquals(3, stored.size)
        detail.findViewById<View>(R.id.erase_button).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertEquals(listOf(ids[0], ids[2]), stored)

        // The result names the deleted row's position, so that row leaves the list: ids[2],
        // ids[0].
        shadowOf(inbox).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        assertEquals(listOf(ids[2], ids[0]), inbox.shown())
        // A position of 9, past both rows, changes nothing, and neither does the reload on
        // restart.
        shadowOf(inbox).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("position", 9))
        controller.restart().resume()
        idle()
        assertEquals(listOf(ids[2], ids[0]), inbox.shown())
    }

    @Test
    fun aSwipedMessageIsDeletedOnStopUnlessUndone() {
        val controller = inbox()
        val inbox = controller.get()
        // Calls the swipe callback directly on the top row, then idles.
        fun swipeFirst() = inbox.onSwiped(inbox.list().findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT, 0).also { idle() }

        swipeFirst()
        // The swiped row leaves the list at once, but the store keeps it until the inbox stops.
        assertEquals(listOf(ids[1], ids[0]), inbox.shown())
        inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle()
        assertEquals(ids.reversed(), inbox.shown())
        controller.pause().stop()
        // After undo, stopping deletes nothing.
        assertEquals(ids, stored)

        controller.restart().resume()
        idle()
        swipeFirst()
        controller.pause().stop()
        // The swiped ids[2] is deleted on stop, leaving ids[0] and ids[1].
        assertEquals(listOf(ids[0], ids[1]), stored)

        // A second swipe replaces the first one's snackbar; Undo there restores the second row.
        controller.restart().resume()
        idle()
        // Rows are ids[1], ids[0]; the first swipe takes ids[1], the second ids[0], and undo
        // brings back only ids[0], so stopping deletes ids[1].
        swipeFirst()
        swipeFirst()
        inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle()
        controller.pause().stop()
        assertEquals(listOf(ids[0]), stored)
    }

    @Test
    fun aPushWhileTheInboxIsOpenIsListedAndClearedAndDeleteAllEmptiesIt() {
        val inbox = inbox().get()
        // A push while the inbox is resumed is listed at once and its status bar entry is cleared.
        push("Nuevo")
        idle()
        assertEquals(4, inbox.shown().size)
        assertEquals(0, statusBar.size())

        // performClick returns true only if a click listener handled it.
        assertTrue(inbox.findViewById<View>(R.id.delete).performClick())
        idle()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(stored.isEmpty())
        // Once the store is empty, the empty view replaces the list.
        assertEquals(View.VISIBLE, inbox.findViewById<View>(R.id.inbox_empty).visibility)
        assertEquals(View.GONE, inbox.findViewById<View>(R.id.inbox_full).visibility)
    }

    @Test
    fun datesShowInTheLocalZoneAndOthersAsGiven() {
        val zone = TimeZone.getDefault()
        // Formatting converts to the default zone, so it is pinned here and restored in finally
        // for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"))
        try {
            // An ISO date is shown as day/month/year hours:minutes; text that is not a date passes
            // through as given, and null becomes an empty string.
            assertEquals("05/03/2024 14:07", NotificationDateFormatter().format("2024-03-05T14:07:00-0300"))
            assertEquals("ayer", NotificationDateFormatter().format("ayer"))
            assertEquals("", NotificationDateFormatter().format(null))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
