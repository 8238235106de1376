/*
 * Checks the report detail screens. These are a bus's report list, with confirm and deny votes
 * sent to the stub server, the validations history of one report, the fare load point detail, and
 * two report views used on their own. The seeded routes supply the schedule shown on the bus
 * screen. Each vote is awaited through the toast it raises, and the looper is then drained so the
 * list redraws before the next assertion.
 */
package com.calsara.wiu.infoDetail

import ab.Bus
import ab.EventGroup
import ab.Report
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calsara.wiu.R
import com.calsara.wiu.drawables.ReportConfirmationButtonView
import com.calsara.wiu.infoDetail.bus.BusReportDetailsActivity
import com.calsara.wiu.infoDetail.bus.ScheduleTextUpdater
import com.calsara.wiu.infoDetail.fareLoadPoint.FareLoadPointDetailActivity
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.calsara.wiu.stubs.StopRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.google.gson.Gson
import k9.FareLoadPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {

    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        DefaultDbTask.seed(app)
    }

    private fun openBus(bus: Bus, isUserBus: Boolean) = Robolectric.buildActivity(BusReportDetailsActivity::class.java,
        BusReportDetailsActivity.createIntent(app, bus, isUserBus)).setup().get()

    /**
     * `findViewHolderForAdapterPosition` only finds rows that have been laid out, and the `!!`
     * fails otherwise.
     */
    private fun BusReportDetailsActivity.row(position: Int) =
        findViewById<RecyclerView>(R.id.reports_recycler_view).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Each vote button holds its count in a child view with id `text`.
     */
    private fun View.count(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.text).text.toString()

    private fun vote(activity: BusReportDetailsActivity, position: Int, button: Int, toast: String) {
        activity.row(position).findViewById<View>(button).performClick()
        assertTrue(Settle.until { ShadowToast.getTextOfLatestToast() == toast })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun userBusVotesWithCooldownAndKeepsTheLatestCounts() {
        val state = rule.state(StopRoutes.State::class.java)
        val full = state.events["bus:506-1"]!![0]
        // This adds a report on the server with one vote each way. The list shows only 2 of the
        // bus's 3 groups, because the resolved one is left out.
        val disputed = state.addEvent("bus:506-1", "Aire acondicionado apagado", 1, 1)
        val bus = Bus("506", "506-1", "BJ0001", arrayListOf(EventGroup(full.id, full.name, 2),
            EventGroup(disputed.id, disputed.name, 1, 1), EventGroup("old", "Resuelto", 0, 2, resolved = true)), "I")
        val activity = openBus(bus, true)
        assertEquals("506 BJ0001", activity.title)
        assertEquals("Lunes a Viernes: de 05:30 a 23:30\nSábado: de 06:00 a 23:00\nDomingo y Festivos: de 06:30 a 22:30",
            activity.findViewById<TextView>(R.id.schedule).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.reports_recycler_view)
        assertEquals(2, list.adapter!!.itemCount)

        // Denying the disputed report at position 1 takes it off the list, leaving one row.
        vote(activity, 1, R.id.report_deny, "¡Gracias por tu respuesta!")
        assertEquals(1, list.adapter!!.itemCount)
        vote(activity, 0, R.id.report_confirm, "¡Gracias por confirmar!")
        assertEquals("3", activity.row(0).count(R.id.report_confirmations))
        // A second confirm on the same report hits the cooldown, and the server count stays at 3.
        vote(activity, 0, R.id.report_confirm, app.getString(R.string.report_on_cooldown))
        assertEquals(3, full.count)

        // The `Bus` passed in still says 2 for this report, yet the reopened screen shows 3, so
        // the screen takes the latest count from the server.
        val again = openBus(bus, true)
        assertEquals("3", again.row(0).count(R.id.report_confirmations))
        again.row(0).performClick()
        val details = shadowOf(again).nextStartedActivity
        assertEquals(UserReportsDetailsActivity::class.java.name, details.component!!.className)
        assertFalse(details.getBooleanExtra("IS_BUS_STOP_EVENT", true))
        assertEquals("506-1", details.getStringExtra("MACHINE_ID"))
    }

    @Test
    fun anotherBusIsLockedAndHidesADummyPlate() {
        // A bus that is not the user's own gets a locked screen. Its "DUMMYLPT" plate is not
        // shown, which leaves the title as "210" with a trailing space.
        val activity = openBus(Bus("210", "210-9", "DUMMYLPT", arrayListOf(EventGroup("g", "Bus lleno", 1))), false)
        assertEquals("210 ", activity.title)
        val confirm = activity.row(0).findViewById<ReportConfirmationButtonView>(R.id.report_confirm)
        // The locked button has no click listener, so `performClick` returns false.
        assertFalse(confirm.performClick())
        assertEquals(0.2f, confirm.findViewById<View>(R.id.text).alpha)
    }

    @Test
    fun validationsListByDateWithTheMissingCount() {
        val t1 = Date(1_717_430_400_000)
        val t2 = Date(t1.time + 60_000)
        val t3 = Date(t1.time + 120_000)
        // The group's counts of 5 and 2 total 7 votes. The listed reports account for 1 + 2 + 1 =
        // 4, which leaves the "y 3 más" checked below.
        val event = EventGroup("g", "Bus lleno", 5, 2, arrayListOf(Report(t2, 2), Report(t1, 1)), arrayListOf(Report(t3, 1)))
        val intent = Intent(app, UserReportsDetailsActivity::class.java).putExtra("EVENTS", event).putExtra("IS_BUS_STOP_EVENT", true)
        val activity = Robolectric.buildActivity(UserReportsDetailsActivity::class.java, intent).setup().get()
        assertEquals("Validaciones", activity.title)
        val rows = activity.findViewById<LinearLayout>(R.id.validations_list)
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val shown = (0 until rows.childCount).map { rows.getChildAt(it) }.map { row ->
            val up = row.findViewById<View>(R.id.validation_up)
            val thumb = if (up.visibility == View.VISIBLE) "up" else "down"
            listOf(row.findViewById<TextView>(R.id.validation_date).text, thumb,
                row.findViewById<View>(if (thumb == "up") R.id.validation_up else R.id.validation_down).count(R.id.text))
        }
        // Confirmations come first, oldest first (t1, then t2), followed by the denial at t3 with
        // a thumbs down.
        assertEquals(listOf(listOf(format.format(t1), "up", "1"), listOf(format.format(t2), "up", "2"),
            listOf(format.format(t3), "down", "1")), shown)
        assertEquals("y 3 más", activity.findViewById<TextView>(R.id.validations_remaining).text)
    }

    @Test
    fun farePointShowsBulletsAndCopesWithMissingFields() {
        // A null point leaves the extra out of the intent altogether.
        fun open(point: FareLoadPoint?) = Robolectric.buildActivity(FareLoadPointDetailActivity::class.java,
            Intent(app, FareLoadPointDetailActivity::class.java).apply { point?.let { putExtra("FARE_LOAD_POINT", it) } }).setup().get()
        fun FareLoadPointDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

        val full = open(FareLoadPoint("FP001", "Metro", "Centro bip! Baquedano", "Plaza Baquedano s/n",
            "Lun-Vie 07:00-21:00, Sab 09:00-14:00", -33.4374, -70.635, "Carga bip!, Consulta de saldo"))
        assertEquals("Punto BIP", full.title)
        assertEquals("Centro bip! Baquedano", full.text(R.id.point_name))
        // The schedule and the services are split on ", " and each part is shown as its own bullet
        // line.
        assertEquals("•   Lun-Vie 07:00-21:00\n•   Sab 09:00-14:00", full.text(R.id.point_schedule))
        assertEquals("•   Carga bip!\n•   Consulta de saldo", full.text(R.id.point_services))

        val bare = open(FareLoadPoint("FP9", "", "Kiosco", "Calle 1", "", 0.0, 0.0, ""))
        // An empty entity hides the entity row, and an empty schedule shows the default text.
        assertEquals(View.GONE, bare.findViewById<View>(R.id.point_entity_layout).visibility)
        assertEquals("Sin horario definido", bare.text(R.id.point_schedule))
        // Gson leaves the missing schedule field null, which shows the same default text as an
        // empty one.
        val unscheduled = Gson().fromJson("""{"name":"Kiosco"}""", FareLoadPoint::class.java)
        assertEquals("Sin horario definido", open(unscheduled).text(R.id.point_schedule))
        // With no point at all, the screen still opens and shows empty services.
        assertEquals("", open(null).text(R.id.point_services))
    }

    @Test
    fun reportViewsReadTheirAttributesAndEmptySchedulesLeaveTheText() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.approved, "false")
            .addAttribute(R.attr.locked, "true").addAttribute(R.attr.usefulMode, "true").build()
        val label = ReportConfirmationButtonView(app, attrs).findViewById<TextView>(R.id.text)
        assertEquals("Poco Útil", label.text)
        assertEquals(0.2f, label.alpha)

        val schedule = TextView(app).apply { text = "Sin horarios" }
        // An empty list leaves the text already in the view as it was.
        ScheduleTextUpdater(schedule)(emptyList())
        assertEquals("Sin horarios", schedule.text)
    }
}
