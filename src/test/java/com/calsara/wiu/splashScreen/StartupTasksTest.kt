/*
 * Runs single splash tasks directly on a plain Activity and records every payload passed to
 * SplashTask.Listener in payloads. SecondStartupTask is checked on a working and on a stopped
 * server, to see what it stores from the config answer. FourthStartupTask is checked through its
 * permission callback. Completion is seen as payloads growing while Settle or an explicit idle
 * pumps the main looper.
 */
package com.calsara.wiu.splashScreen

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.calsara.wiu.RedApplication
import com.calsara.wiu.stubs.AppStartRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import e9.CampaignManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tc.FareBenefitConfig

@RunWith(RobolectricTestRunner::class)
class StartupTasksTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * The tasks only need some host activity, so a bare Activity brought to resumed is enough.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val payloads = mutableListOf<Bundle>()
    /**
     * Payloads are kept in arrival order, and single() later asserts that exactly one arrived.
     */
    private val listener = object : SplashTask.Listener {
        override fun onTaskComplete(payload: Bundle) {
            payloads.add(payload)
        }
    }

    @Test
    fun configTaskStoresTheFlagsAndTheRunningCampaign() {
        val state = rule.state(AppStartRoutes.State::class.java)
        state.features["feature_fare_benefit"] = true
        val now = System.currentTimeMillis()
        // "old" ended ten seconds ago, so C9 is the only campaign running now and the one that
        // must be stored.
        state.campaigns.add(AppStartRoutes.Campaign("old", now - 20_000, now - 10_000, "#000000"))
        state.campaigns.add(AppStartRoutes.Campaign("C9", now - 1000, now + 60_000, "#FF8800"))

        SecondStartupTask(activity, listener).run()
        assertTrue(Settle.until { payloads.isNotEmpty() })

        assertTrue(FareBenefitConfig.isEnabled())
        // The payload names the task that completed under "taskMetadata".
        assertEquals("SecondStartupTask", payloads.single().getString("taskMetadata"))
        val campaign = CampaignManager.getCampaign()!!
        assertEquals("C9", campaign.id)
        assertEquals("#FF8800", campaign.splash!!.backgroundColor)
        assertTrue(CampaignManager.isActive)

        // Saving the same id with an end 1 ms in the past and no splash makes isActive false.
        // isActive therefore follows the saved window against the current time.
        CampaignManager.save(CampaignManager.Campaign("C9", now - 2000, now - 1, null))
        assertFalse(CampaignManager.isActive)
    }

    @Test
    fun configFailureKeepsTheLastValues() {
        // apply() updates the in-memory preferences at once. Stopping the server makes the config
        // request fail, yet the task still completes and the earlier flag stays on.
        RedApplication.getDefaultPreferences().edit().putBoolean(RedApplication.featureFareBenefit, true).apply()
        rule.server.stop()

        SecondStartupTask(activity, listener).run()
        assertTrue(Settle.until { payloads.isNotEmpty() })
        assertTrue(FareBenefitConfig.isEnabled())
    }

    @Test
    fun locationTaskCompletesOnceOnAnyAnswer() {
        val task = FourthStartupTask(activity, listener)
        task.run()
        // run() alone must not complete the task; it waits for a permission answer.
        assertTrue(payloads.isEmpty())

        // Request code 7 is ignored. The two identical denied answers for REQUEST_LOCATION produce
        // a single payload, checked after idling the looper in case completion is posted to it.
        task.onRequestPermissionsResult(7, emptyArray(), IntArray(0))
        task.onRequestPermissionsResult(FourthStartupTask.REQUEST_LOCATION, arrayOf("x"), intArrayOf(PackageManager.PERMISSION_DENIED))
        task.onRequestPermissionsResult(FourthStartupTask.REQUEST_LOCATION, arrayOf("x"), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, payloads.size)
    }
}
