/*
 * Shows a metro stop's details: a title prefixed "(M)", a close icon that finishes the activity,
 * and a two-tab pager holding services and alerts fragments built from the activity's stopInfo.
 * The BusStop comes from the launching intent's "BUS_STOP" extra, or from saved state if that is
 * missing, and is written back under the same key on save. Later StopInfoListener callbacks
 * replace stopInfo and push reports and alerts into the fragments already created.
 */
package com.calsara.wiu.infoDetail.stop.metroStation

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import tc.BaseActivity
import busstop.BusStop
import com.google.android.material.tabs.TabLayout
import com.calsara.wiu.R
import jb.EventHub
import v9.ServicesFragment
import u9.AlertsFragment
import u9.StopInfoFragment
import ab.EventGroup
import ab.StopInfo
import java.util.ArrayList

class MetroDetailsActivity : BaseActivity(), StopInfoFragment.StopInfoListener {
    private var servicesFragment: ServicesFragment? = null
    private var stopInfoFragment: StopInfoFragment? = null
    private var alertsFragment: AlertsFragment? = null
    private var busStop: BusStop? = null
    /**
     * Built from the current busStop on each call, matching the text onCreate puts in the title
     * view.
     */
    override fun getScreenTitle(): String? = "(M) " + busStop?.stop?.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_details)
        val nameLayout: View = findViewById(R.id.name_layout)
        nameLayout.visibility = View.GONE
        findViewById<View>(R.id.close_icon).setOnClickListener { finish() }
        val extras: Bundle? = intent.extras
        // The intent extra wins over saved state; the saved copy is read only when the extra is
        // absent.
        busStop = extras?.getParcelable<BusStop>("BUS_STOP") ?: savedInstanceState?.getParcelable("BUS_STOP")
        val title: TextView = findViewById(R.id.title)
        title.text = "(M) " + busStop?.stop?.name
        title.setTextColor(ContextCompat.getColor(this, R.color.background_white))
        title.setTextSize(22f)
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        title.typeface = ResourcesCompat.getFont(applicationContext, R.font.transantiago)
        // If there is no stop or no stopInfo, setup ends here: the title is still set, but the
        // pager, tabs and fragments are never created.
        val busStopCapture: BusStop = busStop ?: return
        val stopInfo: StopInfo = this.stopInfo ?: return
        // Only the exact value "Alerts" opens the second tab; any other value, or having no
        // extras, opens page 0.
        val selectedPage = if (extras != null) extras.getString("SELECTED_PAGE", "Services") else "Services"
        val pager: ViewPager = findViewById(R.id.view_pager)
        val sectionsPagerAdapter = StopPagerAdapter(supportFragmentManager)
        pager.adapter = sectionsPagerAdapter
        pager.currentItem = if (selectedPage != "Alerts") 0 else 1
        pager.addOnPageChangeListener(MetroDetailsPageListener())
        val tabs: TabLayout = findViewById(R.id.sliding_tabs)
        tabs.setupWithViewPager(pager)
        // The stopInfoFragment created below is not one of the adapter's pages; it only receives
        // report updates in onStopInfoLoaded.
        servicesFragment = ServicesFragment.FACTORY.create(stopInfo.busList, busStopCapture.stop, stopInfo.routeInfo, stopInfo.schedules)
        stopInfoFragment = StopInfoFragment.FACTORY.create(stopInfo.reports, busStopCapture.stop)
        alertsFragment = AlertsFragment.FACTORY.create(stopInfo.alerts, busStopCapture.stop)
        val actionBar = supportActionBar
        actionBar?.elevation = 0f
    }

    /**
     * Returns true without inflating any items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.stop) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("BUS_STOP", busStop)
        super.onSaveInstanceState(outState)
    }

    /**
     * Fragments that are still null because setup never got that far are skipped by the safe
     * calls; the services fragment is not refreshed here.
     */
    override fun onStopInfoLoaded(stopInfo: StopInfo) {
        this.stopInfo = stopInfo
        stopInfoFragment?.updateData(stopInfo.reports)
        alertsFragment?.updateData(stopInfo.alerts)
    }

    /**
     * Events are stored on stopInfo only when it exists, but are always forwarded to the shared
     * EventHub.
     */
    override fun onEventsChanged(newEvents: ArrayList<EventGroup>) {
        stopInfo?.events = newEvents
        EventHub.getInstance().updateEvents(newEvents)
    }

    /**
     * Has two fixed pages: position 0 is the services fragment, any other position is the alerts
     * fragment, and each is titled by the matching titles entry.
     */
    private inner class StopPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {
        private val pageCount = 2
        private val titles = arrayOf("Informaci\u00f3n", "Alertas")
        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) servicesFragment!! else alertsFragment!!
        }
    }

    companion object
}
