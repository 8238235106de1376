/*
 * Shows a four-page onboarding pager and keeps a CircleIndicator in step with it both ways.
 * Tapping the indicator moves the pager, and swiping the pager moves the indicator. Both listeners
 * apply the same visibility rule, which shows the finish button only on the last page (position
 * 3). Pressing finish stores a completed flag in the default preferences, opens MainActivity with
 * the launching intent's extras forwarded, and closes this screen.
 */
package com.calsara.wiu.onboarding.fareBenefit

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
import pages.StopPageFragment

class FareBenefitOnboardingActivity : FragmentActivity() {

    private var extras: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fare_onboarding)

        // Kept so finishOnboarding can pass the launch extras on to MainActivity; stays null when
        // the intent carried none, and then nothing is forwarded.
        extras = intent.extras
        
        val indicator = findViewById<CircleIndicator>(R.id.indicator)
        val pager = findViewById<ViewPager>(R.id.pager)
        val pagerAdapter = OnboardingPagerAdapter(supportFragmentManager)

        indicator.visibility = View.VISIBLE
        indicator.showFourthView()
        pager.adapter = pagerAdapter
        
        // Hidden at start because the pager opens on position 0; only the listeners show it, on
        // position 3.
        val finishButton = findViewById<View>(R.id.finish_button).apply { visibility = View.GONE }

        indicator.listener = IndicatorListener(pager, finishButton, indicator)
        pager.addOnPageChangeListener(PageChangeListener(indicator, finishButton))
        
        // Attach click listener
        finishButton.setOnClickListener(::onFinishClicked)
    }

    class IndicatorListener(
        val pager: ViewPager,
        val finishButton: View,
        val indicator: CircleIndicator
    ) : CircleIndicator.OnPositionSelectedListener {
        /**
         * Runs when the user taps a dot: it moves the pager, then resets both views and shows
         * exactly one of them.
         */
        override fun onPositionSelected(position: Int) {
            pager.currentItem = position
            finishButton.visibility = View.GONE
            indicator.visibility = View.GONE
            // Positions 1 and any other position besides 3 both show the indicator. For example,
            // position 2 shows the indicator and hides the button, while position 3 shows the
            // button and hides the indicator.
            when (position) {
                1 -> {
                    indicator.visibility = View.VISIBLE
                }

                3 -> finishButton.visibility = View.VISIBLE
                else -> indicator.visibility = View.VISIBLE
            }
        }
    }

    class PageChangeListener(
        val indicator: CircleIndicator,
        val finishButton: View
    ) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
        /**
         * Runs on swipes with the same rule as IndicatorListener, and also pushes the new position
         * into the indicator.
         */
        override fun onPageSelected(position: Int) {
            indicator.setSelectedPosition(position)
            finishButton.visibility = View.GONE
            indicator.visibility = View.GONE
            
            when (position) {
                1 -> {
                    indicator.visibility = View.VISIBLE
                }

                3 -> finishButton.visibility = View.VISIBLE
                else -> indicator.visibility = View.VISIBLE

            }
        }

        override fun onPageScrollStateChanged(state: Int) = Unit
    }
    
    /**
     * The flag is written before MainActivity starts; apply() stores it asynchronously.
     */
    private fun finishOnboarding() {
        val intent = Intent(this, MainActivity::class.java)

        if (extras != null) {
            intent.putExtras(extras!!)
        }

        RedApplication.getDefaultPreferences()
            .edit()
            .putBoolean(getString(R.string.fare_benefit_onboarding_finished), true)
            .apply()

        startActivity(intent)
        finish()
    }

    private inner class OnboardingPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Four pages, so position 3 is the last page, matching the finish-button case in both
         * listeners.
         */
        override fun getCount() = 4
        /**
         * Page numbers are offset by 3, so positions 0 to 3 show pages 3 to 6.
         */
        override fun getItem(position: Int): Fragment = StopPageFragment.newInstance(position + 3)
    }

    private fun onFinishClicked(view: View) {
        finishOnboarding()
    }
}
