/*
 * Runs a three-page onboarding pager with a circle indicator and, on the last page, a finish
 * layout offering continue or login. The indicator listener moves the pager when a dot is picked,
 * and the page listener updates the indicator on swipes; both apply the same last-page visibility
 * rule. Either button records onboarding as finished in the default preferences before moving on
 * and finishing this activity.
 */
package com.calsara.wiu.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.drawables.CircleIndicator
import com.calsara.wiu.user.ui.AccountActivity
import pages.StopPageFragment

class OnboardingActivity : FragmentActivity() {
    /**
     * Kept from the launching intent so that continuing can forward the same extras to
     * MainActivity.
     */
    private var extras: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        extras = intent.extras
        val indicator: CircleIndicator = findViewById(R.id.indicator)
        val pager: ViewPager = findViewById(R.id.pager)
        val pagerAdapter: FragmentStatePagerAdapter = OnboardingPagerAdapter(supportFragmentManager)
        indicator.visibility = View.VISIBLE
        pager.adapter = pagerAdapter
        val finishLayout: View = findViewById(R.id.finish_layout)
        val finishButton: View = findViewById(R.id.finish_button)
        val loginButton: View = findViewById(R.id.login_button)
        // Hidden at start because page 0 is showing; the listeners reveal it only at index 2.
        finishLayout.visibility = View.GONE
        indicator.listener = IndicatorSelectionListener(pager, finishLayout, indicator)
        pager.addOnPageChangeListener(OnboardingPageListener(indicator, finishLayout))
        finishButton.setOnClickListener { view: View -> onContinueClicked(view) }
        loginButton.setOnClickListener { view: View -> onLoginClicked(view) }
    }

    private fun onContinueClicked(view: View) {
        setOnboardingFinished()
        openMainScreen()
    }

    private fun onLoginClicked(view: View) {
        setOnboardingFinished()
        val accountIntent = Intent(this, AccountActivity::class.java)
        // This is the only extra given to AccountActivity; the original intent extras are not
        // passed along on this path.
        accountIntent.putExtra("force_to_main", true)
        startActivity(accountIntent)
        finish()
    }

    private fun setOnboardingFinished() {
        // apply() writes asynchronously, so the flag is set in memory before the next screen
        // starts but may not yet be on disk.
        RedApplication.getDefaultPreferences().edit().putBoolean(getString(R.string.onboarding_finished), true).apply()
    }

    private fun openMainScreen() {
        val mainActivity = Intent(this, MainActivity::class.java)
        val savedExtras: Bundle? = extras
        if (savedExtras != null) {
            mainActivity.putExtras(savedExtras)
        }

        startActivity(mainActivity)
        finish()
    }

    private inner class OnboardingPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            // Three pages, indexes 0 to 2, which is why both listeners treat position 2 as the
            // last page.
            return 3
        }

        override fun getItem(position: Int): Fragment {
            return StopPageFragment.newInstance(position)
        }
    }
}
