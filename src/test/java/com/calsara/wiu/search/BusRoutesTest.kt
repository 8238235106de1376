/*
 * Tests BusSearchResultActivity, which draws a service's route on a map and lists its stops. Also
 * tests RoutePickerActivity, which lists a service's variants by day type and direction and
 * returns the chosen one. Each test starts from a freshly cleared and seeded database and a fixed
 * ScheduleRepository clock, so the route counted as running does not depend on when the tests run.
 * The clock is a shared static setting, so it is restored after each test. Route variants are
 * loaded from the seeded data both to build intents and to state the expected results, and picker
 * choices travel back through activity results.
 */
package com.calsara.wiu.search

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import c8.BusRoute
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.search.busSearch.BusSearchResultActivity
import com.calsara.wiu.search.busSearch.RoutePickerActivity
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import g9.ScheduleRepository
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BusRoutesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        // Clearing before seeding keeps rows left by earlier tests from piling up on the seed.
        AppDatabase.getDatabase(app).clearAllTables()
        DefaultDbTask.seed(app)
        // A Wednesday at noon: 210 I runs on weekdays all day.
        ScheduleRepository.clock = { Calendar.getInstance().apply { set(2024, Calendar.MAY, 15, 12, 0) } }
    }

    @After
    fun resetClock() {
        // Without this reset, later tests in the same process would still see the fixed time.
        ScheduleRepository.clock = { Calendar.getInstance() }
    }

    /**
     * Loads every variant of a service. The !! fails the test at once if the seed has no such
     * service.
     */
    private fun routes(code: String) = BusRoute.CREATOR.loadRoutes(AppDatabase.getSearchDao().service(code)!!).blockingGet()

    /**
     * first throws NoSuchElementException when no variant has that direction and day type.
     */
    private fun route(code: String, direction: String, day: String = "L") = routes(code).first { it.direction == direction && it.dayType == day }

    /**
     * The map arrives through getMapAsync. Reading the lateinit property throws if the callback
     * has not run by the time of the return.
     */
    private fun map(activity: Activity): MapboxMap {
        lateinit var map: MapboxMap
        (activity.findViewById<ViewGroup>(R.id.container).getChildAt(0) as MapView).getMapAsync { map = it }
        return map
    }

    private fun rows(list: RecyclerView): List<TextView> {
        // Idling first lets any layout work posted to the main looper run, so the rows exist
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    @Test
    fun serviceRoutesShowTheRunningRouteAndCentreOnATappedStop() {
        val intent = Intent(app, BusSearchResultActivity::class.java).putExtra("SelectedBus", AppDatabase.getSearchDao().service("210"))
        val activity = Robolectric.buildActivity(BusSearchResultActivity::class.java, intent).setup().get()
        assertEquals("Recorrido 210", activity.title)
        val running = route("210", "I")
        assertEquals(running.geometry, map(activity).polylines.single().points)

        val list = activity.findViewById<ListView>(R.id.list_view)
        val row = list.adapter.getView(1, null, list)
        // Row 1 starts with a coloured background. After the tap centres the camera on its stop, a
        // freshly bound row 1 is transparent.
        assertTrue((row.background as ColorDrawable).color != Color.TRANSPARENT)
        row.performClick()
        assertEquals(LatLng(-33.4369, -70.633), map(activity).cameraPosition.target)
        assertEquals(Color.TRANSPARENT, (list.adapter.getView(1, null, list).background as ColorDrawable).color)

        // A route returned by the picker is drawn; a cancelled picker keeps it.
        val back = route("210", "R")
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent().putExtra("selected", back))
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, Intent().putExtra("selected", running))
        assertEquals(back.geometry, map(activity).polylines.single().points)

        // The stop menu item starts MainActivity and finishes this screen.
        shadowOf(activity).clickMenuItem(R.id.stop)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickerReturnsTheChosenVariantAndSwitchesDirection() {
        val selected = route("506", "I")
        val intent = Intent(app, RoutePickerActivity::class.java)
            .putParcelableArrayListExtra("routes", routes("506")).putExtra("selected", selected)
        val activity = Robolectric.buildActivity(RoutePickerActivity::class.java, intent).setup().get()
        // The rows mix plain TextView headers, one per day type, with CheckedTextView variants.
        // Only the variant equal to the selected extra is checked.
        val rows = rows(activity.findViewById(R.id.route_list))
        assertEquals(listOf("Lunes a Viernes", "Sábado", "Domingo y festivos"), rows.filter { it !is CheckedTextView }.map { it.text })
        assertEquals(listOf(true, false, false), rows.filterIsInstance<CheckedTextView>().map { it.isChecked })

        // Changing orientation shows the direction list. Picking a direction sets the header label
        // and hides the list again.
        activity.findViewById<View>(R.id.change_orientation_button).performClick()
        val directions = activity.findViewById<RecyclerView>(R.id.direction_list)
        assertEquals(View.VISIBLE, directions.visibility)
        rows(directions).first { it.text == "Hacia Maipú" }.performClick()
        assertEquals("Hacia Maipú", activity.findViewById<TextView>(R.id.direction).text)
        assertEquals(View.GONE, directions.visibility)

        // After the switch, row 1 is the first variant under the weekday header. Tapping it
        // returns that variant with RESULT_OK and finishes the picker, giving direction R and day
        // type L.
        rows(activity.findViewById(R.id.route_list))[1].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val chosen = shadowOf(activity).resultIntent.getParcelableExtra<BusRoute>("selected")!!
        assertEquals(listOf("R", "L"), listOf(chosen.direction, chosen.dayType))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickerWithoutARouteListsNoneOnBlackAndUpCancels() {
        // With no selected extra, nothing is listed and the service strip falls back to black.
        val intent = Intent(app, RoutePickerActivity::class.java).putParcelableArrayListExtra("routes", routes("506"))
        val activity = Robolectric.buildActivity(RoutePickerActivity::class.java, intent).setup().get()
        assertTrue(rows(activity.findViewById(R.id.route_list)).isEmpty())
        assertEquals(Color.BLACK, (activity.findViewById<View>(R.id.service).background as ColorDrawable).color)

        // Up in the action bar cancels the picker rather than returning a route.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
