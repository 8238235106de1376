/*
 * Tests the three onboarding screens under Robolectric. Each test clicks through pages, then
 * checks which activity is started next and which preference flags are written. The main
 * onboarding forwards its "key" extra to MainActivity and marks onboarding finished. Its login
 * button opens AccountActivity with force_to_main set. The fare benefit onboarding finishes from
 * its fourth page, and the special fare benefit screen shows the fourth page title and closes when
 * login is chosen.
 */
package com.calsara.wiu.onboarding

import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.onboarding.fareBenefit.FareBenefitOnboardingActivity
import com.calsara.wiu.onboarding.fareBenefit.SpecialFareBenefitActivity
import com.calsara.wiu.user.ui.AccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the boolean preference whose key is the string resource, defaulting to false when
     * unset.
     */
    private fun flag(key: Int) = RedApplication.getDefaultPreferences().getBoolean(app.getString(key), false)

    @Test
    fun onboardingPagesThenContinueOrLogin() {
        // The "key" extra must come out unchanged on the MainActivity intent.
        val intent = Intent(app, OnboardingActivity::class.java).putExtra("key", "key")
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val finish = activity.findViewById<View>(R.id.finish_layout)
        assertEquals(View.GONE, finish.visibility)

        // Clicking the second page indicator moves the pager to index 1; the finish layout stays
        // hidden.
        activity.findViewById<View>(R.id.view2).performClick()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        // Setting the last page (index 2) directly is enough to reveal the finish layout.
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 2
        assertEquals(View.VISIBLE, finish.visibility)

        activity.findViewById<View>(R.id.finish_button).performClick()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("key", main.getStringExtra("key"))
        assertTrue(flag(R.string.onboarding_finished))

        // A second launch without extras still offers login, which forces a return to main
        // afterwards.
        val again = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        again.findViewById<View>(R.id.login_button).performClick()
        val account = shadowOf(again).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, account.component!!.className)
        assertTrue(account.getBooleanExtra("force_to_main", false))
    }

    @Test
    fun fareBenefitOnboardingFinishesOnItsFourthPage() {
        val activity = Robolectric.buildActivity(FareBenefitOnboardingActivity::class.java).setup().get()
        val finish = activity.findViewById<View>(R.id.finish_button)
        // The fourth indicator jumps to the last page, where the finish button appears.
        activity.findViewById<View>(R.id.view4).performClick()
        assertEquals(View.VISIBLE, finish.visibility)

        finish.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(flag(R.string.fare_benefit_onboarding_finished))
    }

    @Test
    fun specialFareBenefitShowsItsPageAndClosesOrLogsIn() {
        val activity = Robolectric.buildActivity(SpecialFareBenefitActivity::class.java).setup().get()
        val title = activity.findViewById<android.widget.TextView>(R.id.title).text
        // Index 3 of page_titles is the fourth title, shared with the fare benefit pages.
        assertEquals(app.resources.getStringArray(R.array.page_titles)[3], title)

        activity.findViewById<View>(R.id.login_button).performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Choosing login also finishes this screen.
        assertTrue(activity.isFinishing)
    }
}
