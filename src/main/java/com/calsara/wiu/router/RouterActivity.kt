/*
 * Lets the user pick a planned route in a search panel and then view it on a map. Both panels are
 * fragments in one container, and only one is shown at a time. onCreate reuses fragments found by
 * tag or adds new ones, hides the map and records the search panel as visible. Through its
 * listener, the search fragment hands over the route list with setRoutes and then a choice with
 * selectRoute, which swaps in the map. On the map, previousRoute and nextRoute step through the
 * list, and back or the up button return to search.
 */
package com.calsara.wiu.router

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import nb.SearchFragment
import pb.PlannedRoute
import tc.BaseActivity
import y9.MapFragment

class RouterActivity : BaseActivity(), SearchFragment.Listener, MapFragment.Listener {
    private enum class VisiblePanel {
        MAP_VISIBLE, SEARCH_VISIBLE
    }

    /**
     * Null only until onCreate sets it, and the when branches treat null like SEARCH_VISIBLE.
     */
    private var panelState : VisiblePanel? = null
    private var searchFragment : SearchFragment? = null
    private var mapFragment : MapFragment? = null
    /**
     * Index into routes of the route on the map; setRoutes leaves it unchanged.
     */
    private var routeIndex : Int = 0
    private var routes : List<PlannedRoute> = listOf()

    override fun getScreenTitle(): String {
        return resources.getString(R.string.router_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_router)

        val fragmentManager = supportFragmentManager
        val mapFrg = fragmentManager.findFragmentByTag("MapFragment") as MapFragment?
        val searchFrg = fragmentManager.findFragmentByTag("SearchFragment") as SearchFragment?

        val transaction = fragmentManager.beginTransaction()
        val map = mapFrg ?: MapFragment().also {
            transaction.add(R.id.map_container, it, "MapFragment")
        }
        // The map always starts hidden, even when a restored fragment was showing.
        transaction.hide(map)
        val search = searchFrg ?: SearchFragment().also {
            transaction.add(R.id.map_container, it, "SearchFragment")
        }

        // A new search fragment is added visible, but a restored one may have been hidden while
        // the map was up, so it is shown again.
        if (searchFrg != null) {
            transaction.show(search)
        }

        mapFragment = map
        searchFragment = search

        transaction.commit()

        panelState = VisiblePanel.SEARCH_VISIBLE

        // Hand an address passed by the launching intent to the search fragment
        intent?.extras?.getString("ADDRESS")?.let { address ->
            search.setAddress(address)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (panelState) {
            // While the map is up, any item, the up arrow included, goes back to search instead of
            // reaching the base class.
            VisiblePanel.MAP_VISIBLE -> {
                showSearchPanel()
                true
            }
            VisiblePanel.SEARCH_VISIBLE -> {
                super.onOptionsItemSelected(item)
            }
            null -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        when (panelState) {
            VisiblePanel.MAP_VISIBLE -> {
                // Return to the search panel instead of leaving the screen
                showSearchPanel()
            }
            VisiblePanel.SEARCH_VISIBLE -> {
                super.onBackPressed()
            }
            null -> {
                super.onBackPressed()
            }
        }
    }

    override fun selectRoute(index: Int) {
        routeIndex = index

        // An index at or past the end, e.g. 3 with three routes, clears the choice and keeps the
        // search panel up.
        if (routes.size <= routeIndex) {
            // No route at this index: clear the selection in the search panel
            searchFragment?.clearSelection()
            return
        }

        RedApplication.log("event_planner_select")

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
        transaction.show(mapFragment!!)
        transaction.hide(searchFragment!!)
        // commitNow applies the swap before showRoute runs, unlike the plain commit in
        // showSearchPanel.
        transaction.commitNow()

        mapFragment?.showRoute(routes[routeIndex])

        panelState = VisiblePanel.MAP_VISIBLE
    }

    override fun setRoutes(routes: List<PlannedRoute>) {
        this.routes = routes
    }

    override fun previousRoute() {
        if (routeIndex <= 0) {
            return
        }

        routeIndex--

        mapFragment?.showRoute(routes[routeIndex])
    }

    override fun nextRoute() {
        // Stops at the last route, e.g. index 2 of three; with no routes, size - 1 is -1, so this
        // always returns.
        if (routeIndex >= routes.size - 1) {
            return
        }

        routeIndex++

        mapFragment?.showRoute(routes[routeIndex])
    }

    private fun showSearchPanel() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
        transaction.hide(mapFragment!!)
        transaction.show(searchFragment!!)
        transaction.commit()

        panelState = VisiblePanel.SEARCH_VISIBLE
    }
}
