/*
 * Checks that TermsActivity shows the title "Acerca de Red" and that each of its two rows starts
 * an ACTION_VIEW intent for a URL held in string resources.
 */
package com.calsara.wiu.terms

import android.content.Intent
import android.os.Looper
import com.calsara.wiu.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TermsActivityTest {

    @Test
    fun rowsOpenTheTermsAndPrivacyPages() {
        val activity = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        assertEquals("Acerca de Red", activity.title)

        activity.findViewById<android.view.View>(R.id.terms).performClick()
        // nextStartedActivity removes the intent it returns, so the later read sees only the
        // privacy row's start.
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(activity.getString(R.string.terms_and_conditions_url), terms.dataString)

        activity.findViewById<android.view.View>(R.id.politics).performClick()
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf(activity).nextStartedActivity.dataString)
    }
}
