/*
 * Lists the unresolved event groups of one bus and lets the user confirm or deny them.
 * createIntent packs the bus, its events and a user-bus flag into extras. onCreate unpacks them,
 * drops resolved events, feeds the rest to a BusReportsAdapter and, when a bus is present, looks
 * up its schedule for the schedule TextView. Adapter actions go through getRequest, whose callback
 * refreshes both the adapter and EventHub on success. Tapping an event opens
 * UserReportsDetailsActivity for that group, and onDestroy disposes the schedule subscription.
 */
package com.calsara.wiu.infoDetail.bus

import a8.BusReportsAdapter
import ab.Bus
import ab.EventGroup
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsara.wiu.R
import com.calsara.wiu.infoDetail.UserReportsDetailsActivity
import fb.ReportSender
import g9.RouteHelper
import io.reactivex.rxkotlin.subscribeBy
import jb.EventHub
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tc.BaseActivity
import java.util.Locale

class BusReportDetailsActivity : BaseActivity() {

    private var bus: Bus? = null
    private var adapter: BusReportsAdapter? = null
    /**
     * Stays null when no bus was passed; kept so onDestroy can dispose it.
     */
    private var scheduleSubscription: Disposable? = null

    override fun getScreenTitle(): String? {
            // A line code equal to DUMMYLPT is shown as empty, leaving only the bus name and a
            // trailing space.
            val lineCode = bus?.lineCode().let { if (it == "DUMMYLPT") "" else it }
            return String.format(Locale.getDefault(), "%s %s", bus?.name(), lineCode)
        }

    /**
     * Both actions build a fresh request; adding confirms the event and removing denies it before
     * sending.
     */
    private val reportActionListener = object : BusReportsAdapter.ReportActionListener {
        override fun onAddReport(event: EventGroup) {
            getRequest(event, true).apply {
                confirm()
                send()
            }
        }

        override fun onRemoveReport(event: EventGroup) {
            getRequest(event, false).apply {
                deny()
                send()
            }
        }
    }

    private val eventLauncher: BusReportsAdapter.EventLauncher =
        BusReportsAdapter.EventLauncher { event -> openEventDetails(event) }

    /**
     * Each call uses a new ReportSender. onStart does nothing and a cooldown shows a toast. On
     * success the adapter's reports are replaced, the same list is pushed to EventHub for this
     * bus, and the response message is shown.
     */
    private fun getRequest(event: EventGroup, positive: Boolean): ReportSender.ReportRequest =
        ReportSender().request(event, bus, object : ReportSender.ReportCallback<ReportSender.ReportResponse> {
            override fun onStart() {}
            override fun onCooldown(reportId: String) {
                Toast.makeText(this@BusReportDetailsActivity, R.string.report_on_cooldown, Toast.LENGTH_SHORT).show()
            }
            override fun onSuccess(response: ReportSender.ReportResponse) {
                adapter?.setReports(response.reports)
                updateEvents(response.reports)
                Toast.makeText(this@BusReportDetailsActivity, response.message, Toast.LENGTH_SHORT).show()
            }
        })

    /**
     * Publishes the new report list for this bus through the shared EventHub instance.
     */
    fun updateEvents(reports: ArrayList<EventGroup>) {
        EventHub.getInstance().update(bus, reports)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_fragment_reports_layout)

        val bundle = intent.extras
        // Resolved events are filtered out before the adapter sees them; missing extras leave
        // events null.
        val events = bundle?.getParcelableArrayList<EventGroup>("EVENTS")?.filterTo(ArrayList()) { !it.isResolved() }
        val recyclerView = findViewById<RecyclerView>(R.id.reports_recycler_view)
        val scheduleView = findViewById<TextView>(R.id.schedule)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Missing extras or a missing key both mean false.
        val isUserBus = bundle?.getBoolean("IS_USER_BUS", false) ?: false
        bus = bundle?.getParcelable<Bus>("BUSES")
        adapter = BusReportsAdapter(events, bus, reportActionListener, eventLauncher, isUserBus)
        recyclerView.adapter = adapter
        // The schedule is fetched only when a bus was passed. Results are observed on the main
        // thread because they set a TextView's text.
        // A failed lookup leaves the schedule text as it is.
        scheduleSubscription = bus?.let { unwrappedBus ->
            RouteHelper(this)
                .getSchedule(unwrappedBus.name().orEmpty(), unwrappedBus.direction().orEmpty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}, onSuccess = ScheduleTextUpdater(scheduleView))
        }
    }

    /**
     * Disposing first stops a late schedule result from writing to this activity's view after
     * destruction.
     */
    override fun onDestroy() {
        scheduleSubscription?.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_stop, menu)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        }
        menu.findItem(R.id.stop).icon?.apply {
            setColorFilter(ContextCompat.getColor(this@BusReportDetailsActivity, R.color.background_white), PorterDuff.Mode.SRC_ATOP)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The stop item closes the screen and reports the selection as handled.
            R.id.stop -> return true.also { finish() }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * The extra keys must match those read in onCreate; FLAG_ACTIVITY_NEW_TASK lets a
         * non-activity context start this screen.
         */
        fun createIntent(context: Context, selectedBus: Bus, isUserBus: Boolean): Intent =
            Intent(context, BusReportDetailsActivity::class.java).apply {
                // Inside this block this is the Bundle, so putExtras(this) copies it into the
                // enclosing Intent.
                Bundle().apply {
                    putParcelable("BUSES", selectedBus)
                    putBoolean("IS_USER_BUS", isUserBus)
                    putParcelableArrayList("EVENTS", selectedBus.events())
                    putExtras(this)
                }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }

    /**
     * IS_BUS_STOP_EVENT is false so the detail screen also reads MACHINE_ID, which is empty when
     * there is no bus.
     */
    private fun openEventDetails(event: EventGroup) {
        Intent(this, UserReportsDetailsActivity::class.java).also { intent ->
            Bundle().apply {
                putParcelable("EVENTS", event)
                putBoolean("IS_BUS_STOP_EVENT", false)
                putString("MACHINE_ID", bus?.machineId().orEmpty())
                intent.putExtras(this)
            }
            startActivity(intent)
        }
    }
}
