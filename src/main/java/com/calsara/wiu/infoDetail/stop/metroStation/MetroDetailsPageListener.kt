/*
 * A pager listener whose three callbacks are empty, so attaching it to the metro details pager
 * adds no behavior.
 */
package com.calsara.wiu.infoDetail.stop.metroStation

import androidx.viewpager.widget.ViewPager

class MetroDetailsPageListener internal constructor() : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
}
