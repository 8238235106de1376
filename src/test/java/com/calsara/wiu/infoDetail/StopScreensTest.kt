/*
 * Drives the bus stop and metro station detail screens under Robolectric against a stub server
 * held by ServerRule, whose route state sets the server clock and injects report events. Each test
 * seeds the local database first and looks up stop PA433. It fetches that stop's StopInfo
 * synchronously from the stub API, launches BusStopDetailsActivity with the info and a page name,
 * and waits until the activity replaces that info. The assertions then cover tabs, service rows,
 * schedules, report votes and the closing log. Each server-backed test sets the clock with
 * mondayAt before fetching anything; the metro test builds its intent by hand and uses no server.
 */
package com.calsara.wiu.infoDetail

import ab.StopInfo
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import busstop.BusStop
import cb.ApiClient
import com.calsara.wiu.R
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.drawables.ReportValidationsButtonView
import com.calsara.wiu.infoDetail.stop.busStop.BusStopDetailsActivity
import com.calsara.wiu.infoDetail.stop.metroStation.MetroDetailsActivity
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.calsara.wiu.stubs.StopRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fb.StopApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class StopScreensTest {

    /**
     * Gives each test the stub server and the per-route state objects that state() returns.
     */
    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy because property initializers run at construction, before seed() has filled the
     * database; the lookup waits until first use, and !! fails the test if PA433 is absent.
     */
    private val stop by lazy { AppDatabase.getDatabase(app).stopDao.getByCode("PA433")!! }
    /**
     * Lazy so the state is only asked for inside a test, after JUnit has applied the rule.
     */
    private val state by lazy { rule.state(StopRoutes.State::class.java) }

    @Before
    fun seed() {
        // Runs before every test, so each one finds the default stops, such as PA433 and BAQ.
        DefaultDbTask.seed(app)
    }

    /** The server's clock: a Monday, at the given UTC time. */
    private fun mondayAt(time: String) {
        // For example, mondayAt("16:00") fixes the server clock at 2024-06-03T16:00:00Z in UTC.
        state.clock = Clock.fixed(Instant.parse("2024-06-03T${time}:00Z"), ZoneOffset.UTC)
    }

    /**
     * Blocks the test thread with execute(); !! fails the test if the answer has no body.
     */
    private fun info() = ApiClient.getInstance().create(StopApi::class.java).stopInfo("PA433").execute().body()!!

    /** Opens the stop as the service diagram does, and waits for the first refresh to arrive. */
    private fun open(info: StopInfo, page: String): BusStopDetailsActivity {
        val intent = BusStopDetailsActivity.createIntent(app, info, stop, page)
        val activity = Robolectric.buildActivity(BusStopDetailsActivity::class.java, intent).setup().get()
        // Identity, not equality: the wait ends only once the activity holds a StopInfo instance
        // other than the one passed in. Settle.until returning false fails the assertion.
        assertTrue(Settle.until { activity.stopInfo !== info })
        return activity
    }

    private fun BusStopDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun busStopShowsTabsArrivalsSchedulesAndLogsItsClosing() {
        mondayAt("16:00")
        val activity = open(info(), "Services")
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Four tabs with all lists present; "Services" opens at index 1.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertEquals(stop.name, activity.text(R.id.title))
        assertEquals(stop.street, activity.text(R.id.stop_name))
        assertEquals(stop.title, activity.title)
        assertEquals("No hay alertas", activity.text(R.id.alerts_text))

        val row = activity.findViewById<LinearLayout>(R.id.services_list).getChildAt(0)
        assertEquals("506", row.findViewById<TextView>(R.id.service_name).text)
        // Two arrivals per row, each as minutes, metres and a plate of BJ plus four digits,
        // separated by an optional newline.
        assertTrue(row.findViewById<TextView>(R.id.service_arrival).text.matches(Regex("(\\d+ min · \\d+ m · BJ\\d{4}\\n?){2}")))
        // The schedule button switches the pager to tab 2 and selects that row's service there.
        row.findViewById<View>(R.id.service_schedule).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals("506", activity.text(R.id.schedule_service))
        assertTrue(activity.text(R.id.schedule_text).startsWith("Lunes a Viernes: de 05:30 a 23:30"))

        // Clicking the banner dismisses it, leaving it GONE rather than removing it.
        activity.findViewById<View>(R.id.schedules_banner).run {
            performClick()
            assertEquals(View.GONE, visibility)
        }
        activity.onBackPressed()
        // Leaving the screen logs the close event with the stop code.
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("event_stop_details_closed {Stop code=PA433}"))
    }

    @Test
    fun aRecreatedStopScreenSendsTheChosenServiceToItsShownSchedulesTab() {
        mondayAt("16:00")
        val intent = BusStopDetailsActivity.createIntent(app, info(), stop, "Services")
        // recreate() destroys and rebuilds the activity as a configuration change would; idling
        // the main looper then runs work the new instance posted.
        val activity = Robolectric.buildActivity(BusStopDetailsActivity::class.java, intent).setup().recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The second row (210) is used so the check cannot pass on a first-service default.
        val row = activity.findViewById<LinearLayout>(R.id.services_list).getChildAt(1)
        assertEquals("210", row.findViewById<TextView>(R.id.service_name).text)
        row.findViewById<View>(R.id.service_schedule).performClick()
        assertEquals("210", activity.text(R.id.schedule_service))
    }

    @Test
    fun withoutLinesTheAlertsTabIsThirdAndShowsServicesOffHours() {
        mondayAt("03:00")
        val served = info()
        // Rebuilds the served info with an empty third list, which drops one tab: three remain and
        // "Alerts" becomes index 2. At 03:00 service 506 is out of hours.
        val activity = open(StopInfo(served.busList, served.routeInfo, ArrayList(), served.reports, served.alerts), "Alerts")
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        // With that list empty the schedules banner is never inflated, so findViewById returns
        // null.
        assertNull(activity.findViewById(R.id.schedules_banner))
        assertEquals("Servicio 506: fuera de horario", activity.text(R.id.alerts_text))

        // With null info the activity still starts, but the pager gets no adapter.
        val bare = Robolectric.buildActivity(BusStopDetailsActivity::class.java,
            BusStopDetailsActivity.createIntent(app, null, stop, "Services")).setup().get()
        assertNull(bare.findViewById<ViewPager>(R.id.view_pager).adapter)
    }

    @Test
    fun stopReportVotesAndRefreshes() {
        mondayAt("16:00")
        val activity = open(info(), "Reports")
        val reports = activity.findViewById<RecyclerView>(R.id.reports_recycler_view)
        // Reads the confirmation count text of the report row at the given adapter position.
        fun confirmations(position: Int) = reports.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<ReportValidationsButtonView>(R.id.report_confirmations).findViewById<TextView>(R.id.text).text

        assertEquals("3", confirmations(0))
        reports.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.report_confirm).performClick()
        // The vote is sent to the server; the toast marks its answer.
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == "¡Gracias por confirmar!" })
        // Lets the posted list update run before the count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("4", confirmations(0))
        assertEquals(4, activity.stopInfo!!.events[0].count())
        // The new count agrees in the activity's state and on the server.
        assertEquals(4, info().reports[0].count())

        // Adds a report on the server while the screen is open.
        state.addEvent("stop:PA433", "Basura en el paradero", 1, 0)
        // Advances the main looper clock by 30 seconds so delayed work in that span runs; the list
        // reaching three rows shows the new event was fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(Settle.until { reports.adapter!!.itemCount == 3 })
    }

    @Test
    fun metroStationShowsInformationAndAlerts() {
        val station = AppDatabase.getDatabase(app).stopDao.getByCode("BAQ")!!
        // Built by hand with raw extra keys; the info is complete as given, so no refresh or
        // server is involved.
        val intent = Intent(app, MetroDetailsActivity::class.java)
            .putExtra("BUS_STOP", BusStop(station))
            .putExtra("INFO", StopInfo(alerts = arrayListOf("Acceso norte cerrado")))
            .putExtra("SELECTED_PAGE", "Alerts")
        val activity = Robolectric.buildActivity(MetroDetailsActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // A station has just two tabs, so "Alerts" is index 1.
        assertEquals(listOf("Información", "Alertas"), (0..1).map { pager.adapter!!.getPageTitle(it) })
        assertEquals(1, pager.currentItem)
        assertEquals("(M) Baquedano", activity.title)
        // The street name row is hidden for stations.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.name_layout).visibility)
        assertEquals("Acceso norte cerrado", activity.findViewById<TextView>(R.id.alerts_text).text)
    }
}
