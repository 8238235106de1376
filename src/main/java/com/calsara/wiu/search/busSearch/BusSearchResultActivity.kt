/*
 * Shows the routes of one bus service in a list and on a map fragment, and highlights one route in
 * both. onCreate loads the routes for the service passed in the intent, fills the list adapter and
 * attaches a ResultsFragment carrying the same routes. It then asks ScheduleRepository for the
 * current route and preselects it. Later, a route returned by the picker is selected the same way,
 * while choosing a stop centers the map on it and clears the route highlight.
 */
package com.calsara.wiu.search.busSearch

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import c8.BusRoute
import c8.BusService
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import ac.RouteAdapter
import g9.ScheduleRepository
import k9.Route
import k9.Stop
import tc.BaseActivity
import y9.ResultsFragment

class BusSearchResultActivity : BaseActivity(), RouteAdapter.Listener {
    companion object {
        private const val TAG = "BusSearchResultActivity"
        private const val EXTRA_SELECTED_BUS = "SelectedBus"

        /**
         * Extra key under which callers must put the BusService that onCreate reads.
         */
        fun getSelectedBusKey(): String {
            return EXTRA_SELECTED_BUS
        }
    }

    private var selectedBus: BusService? = null
    private var trackingFragment: ResultsFragment? = null
    private var routeAdapter: RouteAdapter? = null

    override fun getScreenTitle(): String {
        return String.format("Recorrido %s", selectedBus?.code)
    }

    /**
     * Centers the map on the stop's coordinates and drops the route highlight in the list.
     */
    override fun onStopSelected(stop: Stop) {
        trackingFragment?.showStop(stop.latitude, stop.longitude)
        routeAdapter?.clearSelection()
    }

    /**
     * Keeps the map and the list in step by passing the same route to both; reached from
     * onActivityResult and from the preselection in onCreate.
     */
    fun selectRoute(route: BusRoute) {
        trackingFragment?.showRoute(route)
        routeAdapter?.setSelectedRoute(route)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // requestCode is not checked, so any OK result with a "selected" route is shown, while a
        // canceled pick leaves the current selection.
        if (resultCode == RESULT_OK) {
            val extra: BusRoute? = data?.getParcelableExtra("selected")

            extra?.let { routeData ->
                selectRoute(routeData)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        // A missing extra, or one that is not a BusService, throws here.
        val bus = intent.getParcelableExtra<Parcelable>(EXTRA_SELECTED_BUS)!! as BusService
        // blockingGet makes onCreate wait until the routes are loaded.
        val routesForService = BusRoute.CREATOR.loadRoutes(bus).blockingGet()
        setContentView(R.layout.activity_bus_search_result)

        routeAdapter = RouteAdapter(this, bus, this, routesForService)
        findViewById<android.widget.ListView>(R.id.list_view).adapter = routeAdapter
        selectedBus = bus

        val fragmentManager = supportFragmentManager
        val bundle = Bundle()
        bundle.putParcelableArrayList("routes", routesForService)
        val trackingFragment = ResultsFragment()
        trackingFragment.setArguments(bundle)
        fragmentManager.beginTransaction().add(R.id.container, trackingFragment).commit()
        // Runs the add at once, so the fragment exists before selectRoute may reach it at the end
        // of onCreate.
        fragmentManager.executePendingTransactions()
        this.trackingFragment = trackingFragment

        val repo = ScheduleRepository(this)
        // groupBy keeps first-seen order, so only the routes sharing the direction of the first route in
        // the list are offered to the repository.
        val firstEntry = routesForService.groupBy { it.direction }.toList().firstOrNull()
        // With no routes the group is empty and is still passed to findCurrentRoute.
        val firstGroup = firstEntry?.second?.map { r ->
            Route(
                r.code,
                3,
                r.direction,
                r.variant,
                r.dayType,
                "",
                r.schedule,
                r.color,
                r.destination,
                emptyList(),
                r.resourceId
            )
        } ?: emptyList()
        val selected = repo.findCurrentRoute(firstGroup)
        if (selected != null) {
            // The repository's result is mapped back to a BusRoute by dayType, destination,
            // variant and direction; first throws NoSuchElementException when none matches.
            val match = routesForService.first { it.dayType==selected.dayType && it.destination==selected.destination && it.variant==selected.variant && it.direction==selected.direction }
            selectRoute(match)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_stop, menu)
        menu.findItem(R.id.stop).icon?.setColorFilter(ContextCompat.getColor(this, R.color.background_white), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Log.d(TAG, "onCreateOptionsMenu")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.stop) {
            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
