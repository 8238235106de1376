/*
 * Checks RedApplication under Robolectric, which builds the application before each test: its
 * start-up defaults, its event log, its RxJava error handler and its device name.
 */
package com.calsara.wiu

import com.google.firebase.crashlytics.FirebaseCrashlytics
import identity.UserIdentity
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RedApplicationTest {

    @Test
    fun startsAndLogsEventsToTheTracker() {
        // After start-up the notifications preference must be on, and the Crashlytics user id must
        // equal UserIdentity's.
        val notifications = RedApplication.getAppContext().getString(R.string.user_preference_notifications)
        assertTrue(RedApplication.getDefaultPreferences().getBoolean(notifications, false))
        assertEquals(UserIdentity.getUserId(), FirebaseCrashlytics.getInstance().userId)

        RedApplication.logEvent("opened_terms", mapOf("from" to "test"))
        // An event is logged as its name, a space, and then the map's toString.
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("opened_terms {from=test}"))
    }

    @Test
    fun rxErrorHandlerDropsNetworkErrorsAndRethrowsStateErrors() {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val caught = mutableListOf<Throwable>()
        // The handler is swapped so that errors RxJavaPlugins passes on can be collected; finally
        // puts the old handler back for later tests.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> caught.add(e) }
        try {
            // An undeliverable IOException is dropped and never reaches the handler.
            RxJavaPlugins.onError(UndeliverableException(IOException("offline")))
            assertTrue(caught.isEmpty())

            val state = IllegalStateException("bug")
            RxJavaPlugins.onError(UndeliverableException(state))
            // An IllegalStateException reaches the thread's handler unwrapped, as the very same
            // instance.
            assertSame(state, caught.single())
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }

    @Test
    fun deviceNameJoinsManufacturerAndModel() {
        org.robolectric.shadows.ShadowBuild.setManufacturer("abc")
        org.robolectric.shadows.ShadowBuild.setModel("X1")
        // The manufacturer is upper-cased and joined to the model with a space: "abc" and "X1"
        // give "ABC X1".
        assertEquals("ABC X1", RedApplication.getDeviceName())
    }
}
