/*
 * Keeps the circle indicator in step with pager swipes and, on the last page (index 2), hides the
 * indicator and shows the finish view; any other page reverses that.
 */
package com.calsara.wiu.onboarding

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.calsara.wiu.drawables.CircleIndicator

class OnboardingPageListener(
    private val indicator: CircleIndicator,
    private val view: View
) : ViewPager.OnPageChangeListener {
    /**
     * Only page selection matters; scroll progress and scroll-state changes are ignored.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {
        indicator.setSelectedPosition(position)
        if (position == 2) {
            view.visibility = View.VISIBLE
            indicator.visibility = View.GONE
        } else {
            view.visibility = View.GONE
            indicator.visibility = View.VISIBLE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
