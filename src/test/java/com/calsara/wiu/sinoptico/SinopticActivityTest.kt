/*
 * Tests SinopticActivity, which shows service 506 as a column of stops with buses drawn between
 * them. It refreshes from the stub server and opens bus reports, stop details and the route
 * picker. RouteGeometry's projection and the bus views' attributes are also checked. Each test
 * seeds the database, fixes the ScheduleRepository clock and empties the stub fleet, then places
 * buses by distance along the route's shape before opening the screen on a stop. Opening waits for
 * the updated-info toast, so every later toast count includes that first toast. Rows are rebound
 * from the adapter on demand to count the bus views in each row.
 */
package com.calsara.wiu.sinoptico

import ab.Bus
import ab.EventGroup
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import c8.BusRoute
import c8.Service
import com.calsara.wiu.R
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.drawables.ActiveBusView
import com.calsara.wiu.drawables.IncomingBusView
import com.calsara.wiu.infoDetail.bus.BusReportDetailsActivity
import com.calsara.wiu.infoDetail.stop.busStop.BusStopDetailsActivity
import com.calsara.wiu.search.busSearch.RoutePickerActivity
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.calsara.wiu.stubs.SinopticRoutes
import com.calsara.wiu.stubs.StopRoutes
import com.calsara.wiu.stubs.StubServer
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import g9.ScheduleRepository
import geo.Point
import geometry.RouteGeometry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SinopticActivityTest {

    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fleet: SinopticRoutes.State

    @Before
    fun seed() {
        DefaultDbTask.seed(app)
        // A Wednesday at noon: 506's weekday routes run.
        ScheduleRepository.clock = { Calendar.getInstance().apply { set(2024, Calendar.MAY, 15, 12, 0) } }
        fleet = rule.state(SinopticRoutes.State::class.java)
        // The fleet is shared stub state, so clearing it keeps buses placed by earlier tests out
        // of the diagram.
        fleet.fleet.clear()
    }

    @After
    fun resetClock() {
        ScheduleRepository.clock = { Calendar.getInstance() }
    }

    // Seeded 506 I: PA433 at 0 m, PA434 at 1050 m, PA435 at 1735 m, PA436 at 2830 m along its shape.
    private fun place(machineId: String, metres: Double, direction: String = "I") =
        fleet.place("506", direction, "P$machineId", machineId, metres, 0.0)

    private fun open(stop: String = "PA434"): SinopticActivity {
        // Opens on service 506 in direction I, with the chosen stop looked up by its code; PA434
        // is the default.
        val intent = Intent(app, SinopticActivity::class.java).putExtra("Service", Service("506", "#D9272E", "I"))
            .putExtra("BusStop", AppDatabase.getDatabase(app).stopDao.getByCode(stop))
        val activity = Robolectric.buildActivity(SinopticActivity::class.java, intent).setup().get()
        // Setup returns only after the first load's toast has appeared.
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == "Información de servicio actualizada" })
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SinopticActivity.row(position: Int): View {
        val list = findViewById<ListView>(R.id.list_view)
        return list.adapter.getView(position, null, list)
    }

    /**
     * There is one IncomingBusView per group in the row's bus container. Close buses share a view,
     * so this counts groups, not buses.
     */
    private fun SinopticActivity.groups(position: Int) =
        row(position).findViewById<FrameLayout>(R.id.bus_container).let { c -> (0 until c.childCount).map { c.getChildAt(it) as IncomingBusView } }

    /**
     * One count per adapter row, with the head row included.
     */
    private fun SinopticActivity.busCounts() = (0 until findViewById<ListView>(R.id.list_view).adapter.count).map { groups(it).size }

    private fun SinopticActivity.nextStarted(): Intent {
        // Starts can follow async work, so the test waits for one before taking it.
        assertTrue(Settle.until { shadowOf(this).peekNextStartedActivity() != null })
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun diagramShowsBusesBetweenTheirStopsAndRefreshes() {
        place("M1", 525.0)
        place("M2", 2000.0)
        val activity = open()
        assertEquals("Servicio 506", activity.title)
        assertEquals("Hacia Peñalolén", activity.text(R.id.header_subtitle))
        assertEquals("05:30:00-23:30:00", activity.text(R.id.schedule))
        // A head row, then each stop with the buses that left it.
        assertEquals(listOf(0, 1, 0, 1, 0), activity.busCounts())
        // Row 2 is PA434, the stop the screen was opened on, and it is shown in bold.
        val userRow = activity.row(2).findViewById<TextView>(R.id.stop_name)
        assertEquals("Parada 5 / Salvador", userRow.text)
        assertEquals(Typeface.BOLD, userRow.typeface.style)
        assertEquals("2 min", activity.row(2).findViewById<TextView>(R.id.stop_arrival).text)

        // M3 at 1300 m has left PA434, so after the refresh row 2 gains a group. The refresh also
        // shows the second toast.
        place("M3", 1300.0)
        activity.findViewById<View>(R.id.refresh_layout).performClick()
        // The spinner is visible while the refresh runs and gone once it ends.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertTrue(Settle.until { ShadowToast.shownToastCount() == 2 })
        assertEquals(listOf(0, 1, 1, 1, 0), activity.busCounts())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun aFailedRefreshHidesTheSpinnerAndTheButtonRefreshesAgain() {
        val activity = open()
        val requests = AtomicInteger()
        // The handler is installed after open, so the counter sees only the two refresh clicks,
        // and each reply is a 500.
        rule.server.on("GET", "/v1/sinoptic") { requests.incrementAndGet(); StubServer.Reply(500, "{}") }
        activity.findViewById<View>(R.id.refresh_layout).performClick()
        // A failed refresh still hides the spinner and brings back the refresh image, and the
        // button then issues a new request.
        assertTrue(Settle.until { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.refresh_image).visibility)
        activity.findViewById<View>(R.id.refresh_layout).performClick()
        assertTrue(Settle.until { requests.get() == 2 })
    }

    @Test
    fun oneBusOpensItsReportsAndCloseBusesOpenTheSelector() {
        // A report keyed to bus:M1 gives M1 one event, which its view shows as "! 1".
        val report = rule.state(StopRoutes.State::class.java).addEvent("bus:M1", "Bus lleno", 2, 0)
        place("M1", 525.0)
        place("M2", 1300.0)
        place("M3", 1320.0)
        val activity = open()
        // M2 at 1300 m and M3 at 1320 m have both left PA434 and are close enough to share one
        // view in row 2.
        assertEquals(listOf(0, 1, 1, 0, 0), activity.busCounts())

        activity.groups(1).single().apply {
            assertEquals("! 1", findViewById<TextView>(R.id.bubble_quantity).text)
            performClick()
        }
        // Tapping a lone bus opens BusReportDetailsActivity with that bus, its events and
        // IS_USER_BUS set to true.
        val details = activity.nextStarted()
        assertEquals(BusReportDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("M1", details.getParcelableExtra<Bus>("BUSES")!!.machineId)
        assertTrue(details.getBooleanExtra("IS_USER_BUS", false))
        assertEquals(listOf(report.id), details.getParcelableArrayListExtra<EventGroup>("EVENTS")!!.map { it.id })

        activity.groups(2).single().performClick()
        val selector = ShadowDialog.getLatestDialog() as AlertDialog
        // Each bus is listed by plate and its distance to the next stop, PA435 at 1735 m. That
        // gives 1735 − 1300 = 435 for PM2 and 1735 − 1320 = 415 for PM3.
        assertEquals(listOf("PM2 · 435 m", "PM3 · 415 m"), (0..1).map { selector.listView.adapter.getItem(it) })
        // Picking item 1 opens the details for M3.
        selector.listView.performItemClick(null, 1, 1)
        assertEquals("M3", activity.nextStarted().getParcelableExtra<Bus>("BUSES")!!.machineId)
    }

    @Test
    fun theOtherDirectionFromThePickerReloads() {
        // R1 is placed only in direction R, so it appears only after the switch.
        place("R1", 300.0, "R")
        val activity = open()
        activity.findViewById<View>(R.id.change_orientation_button).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoutePickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(4, picker.intent.getParcelableArrayListExtra<BusRoute>("routes")!!.size)
        assertEquals("I", picker.intent.getParcelableExtra<BusRoute>("selected")!!.direction)

        val back = picker.intent.getParcelableArrayListExtra<BusRoute>("routes")!!.first { it.direction == "R" }
        // Returning the R variant retitles the header and reloads, which shows the second toast.
        // The list then starts at PA436, with R1 at 300 m in row 1.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("selected", back))
        assertEquals("Hacia Maipú", activity.text(R.id.header_subtitle))
        assertTrue(Settle.until { ShadowToast.shownToastCount() == 2 })
        assertEquals("PA436", activity.row(1).findViewById<TextView>(R.id.stop_code).text)
        assertEquals(listOf(0, 1, 0, 0, 0), activity.busCounts())
    }

    @Test
    fun aStopOpensItsRoutesTabAndTheMenuCloses() {
        val activity = open()
        // Row 3 is PA435. Tapping it opens that stop's details on the Services page, with INFO
        // attached.
        activity.row(3).performClick()
        val stop = activity.nextStarted()
        assertEquals(BusStopDetailsActivity::class.java.name, stop.component!!.className)
        assertEquals("PA435", stop.getParcelableExtra<k9.Stop>("BUS_STOP")!!.code)
        assertTrue(stop.hasExtra("INFO"))
        assertEquals("Services", stop.getStringExtra("SELECTED_PAGE"))

        // The stop menu item finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.stop)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun projectionMeasuresAlongAnLShapedLine() {
        // East 1113 m along the equator, then north 1113 m.
        val geometry = RouteGeometry()
        // Points are (latitude, longitude). The first leg keeps latitude 0 and runs east to
        // longitude 0.01, and the second keeps longitude 0.01 and runs north; 0.01° along either
        // leg is about 1113.2 m here.
        geometry.setPoints(listOf(Point(0.0, 0.0), Point(0.0, 0.01), Point(0.01, 0.01)))
        val metres = listOf(Point(0.001, 0.005), Point(0.005, 0.0101), Point(-0.001, -0.002), Point(0.02, 0.01))
            .map { geometry.project(it) }
        // (0.001, 0.005) falls midway along the first leg, giving 556.6 m. (0.005, 0.0101) falls
        // midway along the second leg, giving 1113.2 + 556.6. A point before the start clamps to
        // 0, and one past the end clamps to the full 2226.4 m. Each value is checked within 1 m.
        listOf(556.6, 1113.2 + 556.6, 0.0, 2226.4).zip(metres).forEach { (expected, actual) -> assertEquals(expected, actual, 1.0) }
    }

    @Test
    fun busViewsReadTheirAttributes() {
        // The attributes are built in code. Three events give "! 3", and busElectric set to true
        // shows the electric badge, with max_view visible as well.
        val incoming = IncomingBusView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.busEvents, "3")
            .addAttribute(R.attr.busElectric, "true").build())
        assertEquals("! 3", incoming.findViewById<TextView>(R.id.bubble_quantity).text)
        assertEquals(View.VISIBLE, incoming.findViewById<View>(R.id.electric_badge).visibility)
        assertEquals(View.VISIBLE, incoming.findViewById<View>(R.id.max_view).visibility)
        // busLabel sets the text of the view's label.
        val active = ActiveBusView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.busLabel, "506").build())
        assertEquals("506", active.findViewById<TextView>(R.id.textViewId).text)
    }
}
