/*
 * Tests the messaging service's two entry points against the stub server. On onMessageReceived, a
 * data message becomes a stored unread row and a status bar notification that opens the inbox, and
 * its public_id is logged. The message is dropped when the notifications preference is off, and a
 * type that is not a number is reported to Crashlytics. On onNewToken, the token is registered
 * with the server for this phone id. The "Firebase token saved 2" preference ends up true when
 * registration succeeds and false when the server cannot be reached. The store is cleared before
 * each test, and every push uses message id "m1".
 */
package com.calsara.wiu.pushNotifications

import android.app.Notification
import android.app.NotificationManager
import cb.ServerConfig
import com.calsara.wiu.RedApplication
import com.calsara.wiu.stubs.PushRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.RemoteMessage
import identity.UserIdentity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    @get:Rule val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Current stored rows, read from the first emission of the observable.
     */
    private val rows get() = NotificationDatabase.getInstance().observeAll().blockingFirst()

    @Before
    fun clear() = NotificationDatabase.getInstance().deleteAll()

    /**
     * Every push carries message id "m1"; the data pairs become the message payload.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(PushNotificationMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m1").setData(mapOf(*data)).build())

    @Test
    fun aPushIsStoredUnreadAndNotifiedAndItsPublicIdRecorded() {
        push("type" to "1", "title" to "Desvío", "sender" to "Red", "subtitle" to "Línea 506", "body" to "b", "public_id" to "p-9")

        val row = rows.single()
        assertEquals(listOf(1, "Desvío", "Red", "Línea 506", "b", "m1", false),
            listOf(row.type, row.title, row.sender, row.subtitle, row.body, row.messageId, row.isRead))
        // Delivery time as an ISO-8601 string with a numeric offset, such as
        // 2024-06-03T16:00:00-0400.
        assertTrue(row.date!!.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}")))
        assertEquals(1, notifications.size())
        // The notification is posted with the row's id.
        val notification = notifications.getNotification(row.id)
        assertEquals("Desvío", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Línea 506", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(RedApplication.pushChannelId, notification.channelId)
        // Tapping the notification opens the inbox.
        assertEquals(InboxActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("push_received {public_id=p-9}"))
    }

    @Test
    fun aPushIsDroppedWhenNotificationsAreOffOrItsTypeIsNotANumber() {
        // commit() writes synchronously, so the setting is in place before the push.
        RedApplication.getDefaultPreferences().edit().putBoolean("user_preference_notifications", false).commit()
        push("type" to "1", "title" to "Desvío")
        assertTrue(rows.isEmpty())

        RedApplication.getDefaultPreferences().edit().putBoolean("user_preference_notifications", true).commit()
        push("type" to "x", "title" to "Desvío")
        assertTrue(rows.isEmpty())
        assertEquals(0, notifications.size())
        // The reported message includes the data map, so the bad type=x can be seen in it.
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.single().message!!.matches(Regex("onMessageReceived: \\{.*type=x.*")))
    }

    @Test
    fun aNewTokenIsRegisteredAndTheSavedFlagFollowsTheAnswer() {
        val prefs = RedApplication.getDefaultPreferences()
        // FCM calls onNewToken on a worker thread without a Looper.
        val service = Robolectric.setupService(PushNotificationMessagingService::class.java)
        // Runs onNewToken on a new thread and joins it, so its synchronous part has finished
        // before the checks.
        fun newToken(token: String) = Thread { service.onNewToken(token) }.apply { start(); join() }

        newToken("tok-1")
        // Waits until the flag is written, then checks it is true and the server holds the token
        // for this phone id.
        assertTrue(Settle.until { prefs.contains("Firebase token saved 2") })
        assertTrue(prefs.getBoolean("Firebase token saved 2", false))
        assertEquals("tok-1", rule.state(PushRoutes.State::class.java).tokens[UserIdentity.getPhoneId(app)])

        // ServerSocket(0) takes a free port and use closes it at once, leaving nothing listening
        // at the new base URL.
        ServerConfig.getInstance().baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        newToken("tok-2")
        // The default of true means only an explicit false written after the failed registration
        // passes.
        assertTrue(Settle.until { !prefs.getBoolean("Firebase token saved 2", true) })
    }
}
