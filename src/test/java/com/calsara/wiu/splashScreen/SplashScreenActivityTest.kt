/*
 * Drives SplashScreenActivity under Robolectric against the ServerRule server and checks which
 * screen it starts next. start builds the activity and brings it to resumed. next pumps the main
 * looper through Settle until an activity start is recorded, then takes that start off the
 * shadow's queue. Each test first sets the onboarding preference, server feature flags, intent
 * extras, a saved campaign or the lifecycle to pick one branch, and only then calls start.
 */
package com.calsara.wiu.splashScreen

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.onboarding.OnboardingActivity
import com.calsara.wiu.onboarding.fareBenefit.FareBenefitOnboardingActivity
import com.calsara.wiu.stubs.AppStartRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import e9.CampaignManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * JUnit creates a new instance for every test, so this initialiser grants both location
     * permissions again before each test runs.
     */
    private val app = RuntimeEnvironment.getApplication().also {
        shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * setup() takes the activity through create, start and resume in one call, so the startup
     * tasks begin before this returns.
     */
    private fun start(intent: Intent = Intent(app, SplashScreenActivity::class.java)): ActivityController<SplashScreenActivity> =
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup()

    /**
     * peekNextStartedActivity only looks, while nextStartedActivity removes the intent, so a
     * second call to next waits for a new start. The assertion fails if nothing starts within
     * Settle's default 5000 ms.
     */
    private fun next(controller: ActivityController<SplashScreenActivity>): Intent {
        assertTrue(Settle.until { shadowOf(controller.get()).peekNextStartedActivity() != null })
        return shadowOf(controller.get()).nextStartedActivity
    }

    @Test
    fun firstStartOpensOnboardingAndTheNextOneTheHomeScreen() {
        // With no onboarding_finished preference saved, the first start leads to
        // OnboardingActivity.
        val first = next(start())
        assertEquals(OnboardingActivity::class.java.name, first.component!!.className)
        assertTrue(RedApplication.isReady())
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        // The ids are compared as sets, so order does not matter but any extra or missing channel
        // fails.
        assertEquals(setOf(RedApplication.tripChannelId, RedApplication.arrivalChannelId, RedApplication.pushChannelId), channels.map { it.id }.toSet())
        // ServerRule resets Crashlytics before each test, so only log lines written during this
        // run can match.
        assertTrue(FirebaseCrashlytics.getInstance().logs.any { it.startsWith("splash_start_tasks") })

        // The user goes through the onboarding; the next start goes straight to the home screen.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, first).setup().get()
        // The finish click is what lets the second, separate splash instance below go straight to
        // MainActivity.
        onboarding.findViewById<View>(R.id.finish_button).performClick()
        assertEquals(MainActivity::class.java.name, next(start()).component!!.className)
    }

    @Test
    fun fareBenefitOnboardingComesBetweenWhileTheFeatureIsOnAndItsFlagUnset() {
        // With onboarding already marked done, only the fare benefit flag decides whether a screen
        // comes before MainActivity.
        onboarded()
        rule.state(AppStartRoutes.State::class.java).features["feature_fare_benefit"] = true
        assertEquals(FareBenefitOnboardingActivity::class.java.name, next(start()).component!!.className)
    }

    @Test
    fun passesKeyAndMetadataOn() {
        onboarded()
        // Both extras must reach the started intent unchanged: a string under "key" and an int
        // under "Metadata".
        val intent = Intent(app, SplashScreenActivity::class.java).putExtra("key", "inbox").putExtra("Metadata", 2)
        val main = next(start(intent))
        assertEquals("inbox", main.getStringExtra("key"))
        assertEquals(2, main.getIntExtra("Metadata", 0))
    }

    @Test
    fun waitsForTheTasksAndForTheScreenToBeVisibleAgain() {
        onboarded()
        // The config answer, the last task, comes only once the splash is stopped.
        val stopped = CountDownLatch(1)
        // The handler blocks the server thread for up to 10 s on the latch, so the config answer
        // cannot arrive until the test counts it down after stop. It then answers with an empty
        // features map.
        rule.server.on("GET", "/v1/config") { stopped.await(10, TimeUnit.SECONDS); mapOf("features" to mapOf<String, Boolean>()) }
        val controller = start()
        controller.pause().stop()
        stopped.countDown()
        // First wait until the config request has been answered, then pump the looper for about
        // 500 ms with a condition that never holds. Any start the splash would make while stopped
        // has had time to show up.
        Settle.until { rule.server.inFlight() == 0 }
        Settle.until(500) { false }
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())

        // Once restarted, the splash starts MainActivity on the same controller, so next reads
        // from that controller.
        controller.restart()
        assertEquals(MainActivity::class.java.name, next(controller).component!!.className)
    }

    @Test
    fun activeCampaignShowsTheCampaignSplash() {
        val now = System.currentTimeMillis()
        // The campaign runs from one second ago to one minute ahead, so it is active now. It is
        // saved both in server state and in CampaignManager, and its splash image URL points at
        // the server.
        rule.state(AppStartRoutes.State::class.java).campaigns.add(AppStartRoutes.Campaign("C1", now - 1000, now + 60_000, "#FF8800"))
        CampaignManager.save(CampaignManager.Campaign("C1", now - 1000, now + 60_000,
            CampaignManager.Splash("#FF8800", rule.server.baseUrl() + "campaigns/C1/splash.svg")))
        val splash = start().get()
        // 0xFFFF8800.toInt() is the opaque ARGB int for "#FF8800". The background takes this
        // colour as soon as the activity is set up.
        assertEquals(0xFFFF8800.toInt(), (splash.findViewById<View>(R.id.background).background as ColorDrawable).color)
        // The logo drawable arrives only after the SVG has been downloaded, so the check waits for
        // it.
        assertTrue(Settle.until { splash.findViewById<ImageView>(R.id.logo).drawable != null })
    }

    private fun onboarded() {
        // commit() writes synchronously, so the flag is already saved when the next start reads
        // it.
        RedApplication.getDefaultPreferences().edit().putBoolean(app.getString(R.string.onboarding_finished), true).commit()
    }
}
