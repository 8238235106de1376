/*
 * Shows one bus stop in a tabbed pager of reports, services, optional schedules and alerts. The
 * pager is built from the stop in the intent or saved state and from the stop info already held by
 * the screen. onCreate filters schedules to the stop's routes, which decides whether the pager has
 * three or four tabs, then creates or reuses the fragments the adapter hands out. A realtime
 * updater, started in onStart, reports new stop info and events back through the listener methods,
 * which store them and push them into the fragments. Selecting a service moves to the schedules
 * tab and passes the service on.
 */
package com.calsara.wiu.infoDetail.stop.busStop

import ab.EventGroup
import ab.StopInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import c8.Service
import com.google.android.material.tabs.TabLayout
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import hb.RealtimeUpdater
import hb.SchedulesBanner
import k9.Stop
import tc.BaseActivity
import u9.AlertsFragment
import u9.StopInfoFragment
import v9.SchedulesFragment
import v9.ServicesFragment
import wb.Analytics
import jb.EventHub

open class BusStopDetailsActivity :
        BaseActivity(),
        StopInfoFragment.StopInfoListener,
        RealtimeUpdater.Listener,
        ServicesFragment.ServicesListener {

    /** Current [ViewPager] */
    private var viewPager: ViewPager? = null

    /** The currently open bus stop. */
    private var busStop: Stop? = null

    /** Fragments */
    private var servicesFragment: ServicesFragment? = null
    private var reportsFragment: StopInfoFragment? = null
    private var schedulesFragment: SchedulesFragment? = null
    private var alertsFragment: AlertsFragment? = null

    private var realtimeUpdater: RealtimeUpdater? = null
    private var schedulesBanner: SchedulesBanner? = null

    override fun getScreenTitle(): String? {
        // Empty until a stop has been read in onCreate.
        return busStop?.title ?: ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the menu has no items.
        return true
    }

    override fun onBackPressed() {
        val context = RedApplication.getAppContext()

        // Sends an analytics event keyed by the stop code, which is null if no stop was found.
        Analytics.send(Analytics.createEvent(context, busStop?.code))

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated into a plain FrameLayout root, and the realtime updater and
        // schedules banner are given that same root and inflater.
        val mainLayout = FrameLayout(this)
        val inflater = layoutInflater

        inflater.inflate(R.layout.activity_stop_details, mainLayout)
        setContentView(mainLayout)

        findViewById<View>(R.id.close_icon).setOnClickListener {
            onCloseClick(this, it)
        }

        val data = intent.extras

        // The intent extra wins; the copy saved in onSaveInstanceState is the fallback.
        var station: Stop? = data?.getParcelable("BUS_STOP")
        if (station == null && savedInstanceState != null) {
            station = savedInstanceState.getParcelable("BUS_STOP")
        }

        busStop = station
        if (station == null) {
            // With no stop the screen stays bare: no updater, pager or fragments are set up.
            return
        }

        // Without stop info it also returns early, after the stop is stored but before anything
        // else is created.
        val info = stopInfo ?: return

        realtimeUpdater = RealtimeUpdater(this, inflater, mainLayout, this)

        // Schedules
        val schedules = info.schedules.filter { station.services.contains(it.routeId) }
        if (schedules.isNotEmpty()) {
            schedulesBanner = SchedulesBanner(this, inflater, mainLayout)
        }

        // Setting up interface
        findViewById<TextView>(R.id.title).run {
            text = station.name
            setTextColor(ContextCompat.getColor(this@BusStopDetailsActivity, R.color.background_white))
            textSize = 22f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            typeface = ResourcesCompat.getFont(applicationContext, R.font.transantiago)
        }

        val defaultPage = "Services"

        val lastOpenTab = data?.getString("SELECTED_PAGE", defaultPage)

        val pager = findViewById<ViewPager>(R.id.view_pager)

        val adapter = TabsAdapter(supportFragmentManager, schedules.isNotEmpty())
        pager.adapter = adapter
        // Maps the requested tab name to a page, and any other name or a missing bundle gives 3.
        // With three tabs ViewPager clamps 3 to the last page, alerts, and "Schedules" lands on
        // page 2, which is then alerts too.
        val index = when (lastOpenTab) {
            "Reports" -> 0
            "Services" -> 1
            "Schedules" -> 2
            else -> 3
        }
        pager.currentItem = index
        // Keeps every page alive, so switching tabs does not rebuild fragments.
        pager.offscreenPageLimit = 3
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> RedApplication.log("event_stop_details_tab_reports")
                    1 -> RedApplication.log("event_stop_details_tab_info")
                    2 -> {
                        // Page 2 is schedules or alerts depending on the tab count, so the logged
                        // event follows the same rule as the adapter.
                        if (schedules.isNotEmpty()) {
                            RedApplication.log("event_stop_details_tab_schedule")
                        } else {
                            RedApplication.log("event_stop_details_tab_alerts")
                        }
                    }
                    else -> RedApplication.log("event_stop_details_tab_alerts")
                }
            }
        })
        viewPager = pager

        val tabLayout = findViewById<TabLayout>(R.id.sliding_tabs)
        tabLayout.tabMode = if (schedules.isNotEmpty()) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
        tabLayout.setupWithViewPager(pager)

        // Create the fragments, or take those a recreated screen restored from its saved state
        val kept = supportFragmentManager.fragments
        // After recreation the fragment manager has already restored these fragments, so they are
        // reused instead of duplicated. New ones are built from the held stop info.
        servicesFragment = kept.filterIsInstance<ServicesFragment>().firstOrNull() ?: ServicesFragment.FACTORY.create(
                busServices = info.busList,
                stop = station,
                routeInfo = info.routeInfo,
                schedules = info.schedules
        )
        reportsFragment = kept.filterIsInstance<StopInfoFragment>().firstOrNull() ?: StopInfoFragment.FACTORY.create(
                reports = info.reports,
                stop = station
        )
        alertsFragment = kept.filterIsInstance<AlertsFragment>().firstOrNull() ?: AlertsFragment.FACTORY.create(
                stopAlerts = info.alerts,
                stop = station
        )
        schedulesFragment = kept.filterIsInstance<SchedulesFragment>().firstOrNull() ?: SchedulesFragment.FACTORY.create(
                stop = station,
                schedules = ArrayList(schedules)
        )

        supportActionBar?.elevation = 0f

        findViewById<TextView>(R.id.stop_name).run {
            text = station.street
            typeface = ResourcesCompat.getFont(applicationContext, R.font.transantiago)
        }
    }

    override fun onSaveInstanceState(outBundle: Bundle) {
        // Lets onCreate fall back to this copy after recreation.
        outBundle.putParcelable("BUS_STOP", busStop)
        super.onSaveInstanceState(outBundle)
    }

    override fun onStart() {
        super.onStart()

        // Null when onCreate returned early, in which case nothing starts.
        realtimeUpdater?.start()
    }

    override fun onStopInfoLoaded(stopInfo: StopInfo) {
        // Stores the new info, then refreshes services, reports and alerts; the schedules fragment
        // keeps the schedules it was created with.
        saveStopInfo(stopInfo)

        servicesFragment?.updateData(
                busServices = stopInfo.busList,
                routeInfo = stopInfo.routeInfo,
                schedules = stopInfo.schedules
        )
        reportsFragment?.updateData(stopInfo.reports)
        alertsFragment?.updateData(stopInfo.alerts)
    }

    override fun onEventsChanged(newEvents: ArrayList<EventGroup>) {
        // Updates the held info if there is one, and forwards the events to the shared event hub
        // in every case.
        stopInfo?.events = newEvents
        EventHub.getInstance().updateEvents(newEvents)
    }

    override fun onRefreshRequested() {
        // Ask the servicesFragment to refresh.
        servicesFragment?.refresh()
    }

    override fun onServiceSelected(service: Service) {
        // Page 2 is the schedules tab only when filtered schedules exist (four tabs). Otherwise it
        // is alerts, and the pager stays where it is.
        if (viewPager?.adapter?.count == 4) viewPager?.currentItem = 2
        // Set even when there is no schedules tab.
        schedulesFragment?.service = service
    }

    private fun onCloseClick(activity: BusStopDetailsActivity, view: View) {
        activity.finish()
    }

    private inner class TabsAdapter(
            fragmentManager: FragmentManager,
            private val hasSchedules: Boolean
    ) : FragmentStatePagerAdapter(fragmentManager) {

        /* reports, services, schedules, alerts */
        private val titles = arrayOf("Reportes", "Recorridos", "Horarios", "Alertas")

        /**
         * Four tabs with schedules, otherwise three with alerts moved to page 2.
         */
        override fun getCount() = if(hasSchedules) 4 else 3

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                // Without schedules, page 2 takes the alerts title, matching getItem.
                2 -> if (hasSchedules) titles[2] else titles[3]
                else -> titles[position]
            }
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Reports are page 0 and services page 1 in both layouts.
                0 -> reportsFragment
                1 -> servicesFragment
                2 -> if (hasSchedules) schedulesFragment else alertsFragment
                else -> alertsFragment
            }!!
        }
    }

    companion object Launcher {
        private val TAG = BusStopDetailsActivity::class.java.simpleName

        /**
         * Packs the stop info, stop and tab name into extras. onCreate reads the stop from
         * "BUS_STOP" and the tab from "SELECTED_PAGE", where names other than "Reports",
         * "Services" and "Schedules" open the last page.
         */
        fun createIntent(context: Context, info: StopInfo?, busStop: Stop, selectedTab: String): Intent {
            val detailsIntent = Intent(context, BusStopDetailsActivity::class.java)

            val bundle = Bundle()
            bundle.putParcelable("INFO", info)
            bundle.putParcelable("BUS_STOP", busStop)
            bundle.putString("SELECTED_PAGE", selectedTab)

            detailsIntent.putExtras(bundle)

            return detailsIntent
        }
    }
}
