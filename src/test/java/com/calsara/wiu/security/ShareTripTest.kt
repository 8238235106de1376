/*
 * Exercises the security screen's report and share-trip paths against the stub server. This covers
 * the report link, the ShareTripActivity round trip started for a result, and ShareTripService
 * posting locations while its notification is shown. The service intent comes from the flow
 * itself, then Robolectric builds the service from that same intent after location permission is
 * granted. The posted track is read back from the stub server's TripRoutes state. The second test
 * stops the server first and checks how the share screen handles the failure.
 */
package com.calsara.wiu.security

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ProgressBar
import com.calsara.wiu.R
import com.calsara.wiu.security.shareTrip.ShareTripActivity
import com.calsara.wiu.security.shareTrip.ShareTripService
import com.calsara.wiu.stubs.TripRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTripTest {

    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun reportAndShareTrip() {
        val security = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        security.findViewById<View>(R.id.report_view).performClick()
        // The report view opens a URL built from the server's base URL.
        assertEquals(rule.server.baseUrl() + "security/report", shadowOf(security).nextStartedActivity.dataString)
        security.findViewById<View>(R.id.share_view).performClick()
        // Share starts ShareTripActivity for a result with request code 105, and that same intent
        // is reused to build the share activity.
        val forResult = shadowOf(security).nextStartedActivityForResult
        assertEquals(105, forResult.requestCode)

        val share = Robolectric.buildActivity(ShareTripActivity::class.java, forResult.intent).setup().get()
        // The share activity finishes on its own once the server answers, with RESULT_OK.
        assertTrue(Settle.until { share.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(share).resultCode)
        // Feeding that result back makes the security screen finish, leaving a started service to
        // pick up.
        shadowOf(security).receiveResult(forResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(security.isFinishing)

        val started = shadowOf(app).nextStartedService
        // Permission is granted before the service is created and started, because its GPS
        // location requests are checked further down.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(ShareTripService::class.java, started).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // While tracking, the service shows the notification with id 5569, titled "Compartiendo
        // viaje".
        assertEquals("Compartiendo viaje", notifications.getNotification(5569).extras.getString(Notification.EXTRA_TITLE))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.43; longitude = -70.62 })
        // The simulated fix must reach the server as the first point of the single track, with
        // latitude first.
        val track = rule.state(TripRoutes.State::class.java).tracks.values.single()
        assertTrue(Settle.until { track.size == 1 && track[0][0] == -33.43 })
        (service.onBind(started) as ShareTripService.LocalBinder).getService().stopTracking()
        assertEquals(0, notifications.size())
        // A service destroyed while tracking stops its location updates.
        Robolectric.buildService(ShareTripService::class.java, started).create().startCommand(0, 2).destroy()
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())

        // A fresh security screen answers a share tap by setting RESULT_OK on itself.
        val again = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        again.findViewById<View>(R.id.share_view).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
    }

    @Test
    fun shareFailsWithTheServerDown() {
        // The server is stopped before the activity exists, so its first request fails. The error
        // toast appears, the progress bar ends INVISIBLE and the screen stays open.
        rule.server.stop()
        val share = Robolectric.buildActivity(ShareTripActivity::class.java).setup().get()
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == "No se pudo iniciar el proceso, intente más tarde" })
        assertEquals(View.INVISIBLE, share.findViewById<ProgressBar>(R.id.indeterminateBar).visibility)
        assertFalse(share.isFinishing)
    }
}
