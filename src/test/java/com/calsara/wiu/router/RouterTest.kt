/*
 * Drives RouterActivity under Robolectric against the stub server from ServerRule, asserting what
 * the search form, the result list and the map show. Helpers fill and submit the form (ask), press
 * back and then flush the main looper (back), and read the summary line of the route shown on the
 * map. The first test takes one option from the search fragment to the map fragment, steps through
 * the options and backs out until the activity finishes. The second test covers the planner's
 * messages for an empty form, an unknown place and places with no route between them.
 */
package com.calsara.wiu.router

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.calsara.wiu.R
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import nb.SearchFragment
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pb.PlannedRoute
import y9.MapFragment

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * Builds, sets up and returns the activity. The ADDRESS extra is added only when an address is
     * given, and it pre-fills the destination field.
     */
    private fun start(address: String? = null) = Robolectric.buildActivity(RouterActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RouterActivity::class.java).apply { address?.let { putExtra("ADDRESS", it) } }).setup().get()

    /** Fills the form, searches and waits for the answer; returns the message shown. */
    private fun ask(activity: RouterActivity, origin: String, destination: String): String {
        activity.findViewById<EditText>(R.id.origin).setText(origin)
        activity.findViewById<EditText>(R.id.destination).setText(destination)
        activity.findViewById<View>(R.id.search_button).performClick()
        // The message is read only once the progress view is gone, so it belongs to the finished
        // search. An empty string means the search gave no error.
        Settle.until { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        return activity.findViewById<TextView>(R.id.message).text.toString()
    }

    private fun back(activity: RouterActivity) {
        activity.onBackPressed()
        // Idling the main looper lets the work posted by the back press run before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun summary(activity: RouterActivity) = activity.findViewById<TextView>(R.id.route_summary).text.toString()

    @Test
    fun optionsSlideInOnTheMapAndStepAndGoBack() {
        val activity = start("Salvador")
        val map = activity.supportFragmentManager.findFragmentByTag("MapFragment") as MapFragment
        val search = activity.supportFragmentManager.findFragmentByTag("SearchFragment") as SearchFragment
        assertTrue(map.isHidden)
        assertEquals("Salvador", activity.findViewById<EditText>(R.id.destination).text.toString())

        assertEquals("", ask(activity, "PA433", "Salvador"))
        val list = activity.findViewById<ListView>(R.id.results_list)
        // Options are read from the adapter in list order. Their minutes are 9, 9 and 14.
        val options = (0 until list.count).map { list.adapter.getItem(it) as PlannedRoute }
        assertEquals(listOf(9, 9, 14), options.map { it.minutes })
        assertEquals(listOf("Caminar · 506 · Caminar", "Caminar · 210 · Caminar", "Caminar"), options.map { it.legsText() })

        // An index past the list only clears the search's choice.
        list.performItemClick(null, 0, 0)
        // Back returns from the pick above to the search, so selectRoute(3) below starts with a
        // checked row. With three options, index 3 is out of range.
        back(activity)
        activity.selectRoute(3)
        assertTrue(map.isHidden)
        assertEquals(ListView.INVALID_POSITION, list.checkedItemPosition)

        list.performItemClick(null, 0, 0)
        assertFalse(map.isHidden)
        assertTrue(search.isHidden)
        assertEquals("9 min · Caminar · 506 · Caminar", summary(activity))
        lateinit var drawn: MapboxMap
        activity.findViewById<MapView>(R.id.map_view).getMapAsync { drawn = it }
        // The walking legs are drawn grey and the 506 leg in its own colour, in leg order.
        assertEquals(listOf(Color.GRAY, Color.parseColor("#D9272E"), Color.GRAY), drawn.polylines.map { it.color })
        // Previous on the first option stays on it. The three nexts that follow go from option 0
        // to 1, then to 2, then stay on 2, the last option, whose summary is "14 min · Caminar".
        activity.findViewById<View>(R.id.previous_button).performClick()
        assertEquals("9 min · Caminar · 506 · Caminar", summary(activity))
        repeat(3) { activity.findViewById<View>(R.id.next_button).performClick() }
        assertEquals("14 min · Caminar", summary(activity))

        // The first back swaps the map for the search fragment. The second back has nothing left
        // to pop, so the activity finishes.
        back(activity)
        assertTrue(map.isHidden)
        assertFalse(search.isHidden)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun plannerReportsMissingUnknownAndUnjoinedPlaces() {
        val activity = start()
        activity.findViewById<View>(R.id.search_button).performClick()
        assertEquals(activity.getString(R.string.router_missing), activity.findViewById<TextView>(R.id.message).text)
        // An empty form is rejected before any request is made, so the server has nothing in
        // flight.
        assertEquals(0, rule.server.inFlight())

        assertEquals(activity.getString(R.string.router_not_found, "Atlantis"), ask(activity, "PA433", "Atlantis"))
        // Lowercase "pa433" is still found, because the answer is "no routes" rather than "not
        // found". PA436 and PA437 are both known places with no route joining them.
        assertEquals(activity.getString(R.string.router_no_routes), ask(activity, "pa433", "Metro Baquedano"))
        assertEquals(activity.getString(R.string.router_no_routes), ask(activity, "PA436", "PA437"))
    }
}
