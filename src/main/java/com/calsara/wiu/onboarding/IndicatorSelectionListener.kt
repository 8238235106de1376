/*
 * When a dot on the circle indicator is picked, moves the pager to that page; at index 2 it shows
 * the given view and hides the indicator, and on other pages it does the reverse.
 */
package com.calsara.wiu.onboarding

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.calsara.wiu.drawables.CircleIndicator

class IndicatorSelectionListener(
    private val pager: ViewPager,
    private val view: View,
    private val indicator: CircleIndicator
) : CircleIndicator.OnPositionSelectedListener {
    override fun onPositionSelected(position: Int) {
        pager.currentItem = position
        if (position == 2) {
            view.visibility = View.VISIBLE
            indicator.visibility = View.GONE
        } else {
            view.visibility = View.GONE
            indicator.visibility = View.VISIBLE
        }
    }

}
