/*
 * Tests SearchActivity's suggestion and recent-search lists and what each kind of pick starts.
 * Also tests MainActivity's map when it receives a stop, a campaign or nothing, and the
 * FavouriteActivity list. Before each test the database is cleared and seeded, and AsyncTask work
 * is set to run inline, so results are in place once the main looper idles. Helpers type into the
 * search box, read list items as ListItem, tap a row by its title and return the activity that tap
 * started, and open MainActivity with that intent to inspect its map. Picks leave data behind,
 * such as recent searches and log lines, which later assertions read.
 */
package com.calsara.wiu.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import c8.BusService
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.favourites.FavouriteActivity
import com.calsara.wiu.search.busSearch.BusSearchResultActivity
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import items.ListItem
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import suggestions.SearchItem

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every access asks AppDatabase.getDatabase again.
     */
    private val database get() = AppDatabase.getDatabase(app)

    @Before
    fun seed() {
        database.clearAllTables()
        DefaultDbTask.seed(app)
        // Using Runnable::run as the executor makes each AsyncTask run on the calling thread
        // instead of in the background.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        // The logs are inspected by one of the tests, so they are reset before every test.
        FirebaseCrashlytics.getInstance().reset()
    }

    /**
     * Text is typed only when given. Calling search() with no text leaves the box empty, which
     * shows the recent-searches state.
     */
    private fun search(text: String? = null) = Robolectric.buildActivity(SearchActivity::class.java).setup().get().also { type(it, text) }

    private fun type(activity: Activity, text: String?) {
        text?.let { activity.findViewById<EditText>(R.id.edit_text).setText(it) }
        // Idling runs the filtering work posted to the main looper before the lists are read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every adapter item must be a ListItem, or the cast fails.
     */
    private fun items(activity: Activity, list: Int) = activity.findViewById<ListView>(list).adapter.let { a -> (0 until a.count).map { a.getItem(it) as ListItem } }

    private fun click(activity: Activity, list: Int, title: String): Intent? {
        val view = activity.findViewById<ListView>(list)
        // The title must be in the list, since indexOfFirst gives -1 otherwise. The row is bound
        // fresh and clicked directly, so its own click handling runs, and the looper is then idled
        // so the start is recorded.
        view.adapter.getView(items(activity, list).indexOfFirst { it.title == title }, null, view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // This is null when the tap started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    private fun home(intent: Intent): Pair<Activity, MapboxMap> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        lateinit var map: MapboxMap
        // Reading the map afterwards needs getMapAsync to have called back by then.
        activity.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        return activity to map
    }

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun stopPickSendsItsCodeAndCoordinatesToTheCentredHome() {
        val activity = search("pa43")
        // The lowercase prefix "pa43" matches the five seeded stops whose codes start with PA43,
        // listed in code order.
        val stops = items(activity, R.id.list_view).filterIsInstance<SearchItem.StopItem>().map { it.stop.code }
        assertEquals(listOf("PA433", "PA434", "PA435", "PA436", "PA437"), stops)

        val home = click(activity, R.id.list_view, "Parada 3 / Metro Baquedano")!!
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // A stop pick passes its code, finishes the search and becomes the newest recent search.
        // Because there were no recents before it, it also logs event_search_select_no_recent.
        assertEquals("PA433", home.getStringExtra("busStopParamId"))
        assertTrue(activity.isFinishing)
        assertEquals("PA433", (AppDatabase.getSearchDao().getRecentSearches().first() as SearchItem.StopItem).stop.code)
        assertTrue(FirebaseCrashlytics.getInstance().logs.any { it.startsWith("event_search_select_no_recent") })

        // Both coordinates reach the home map.
        val map = home(home).second
        // The home map centres on the stop's coordinates and shows a single marker titled with the
        // stop code.
        assertEquals(LatLng(-33.4369, -70.633), map.cameraPosition.target)
        assertEquals("PA433", map.markers.single().title)
    }

    @Test
    fun campaignPickCentresHomeOnTheCampaign() {
        val home = click(search("feria"), R.id.list_view, "Feria del Libro")!!
        // A campaign travels as campaignParamId and gets the same centring and single marker as a
        // stop.
        assertEquals("C001", home.getStringExtra("campaignParamId"))
        val map = home(home).second
        assertEquals(LatLng(-33.436, -70.64), map.cameraPosition.target)
        assertEquals("C001", map.markers.single().title)
    }

    @Test
    fun homeWithoutAPlaceShowsTheCityAndMetadataTwoOpensSearch() {
        val (plain, map) = home(Intent(app, MainActivity::class.java))
        // With no extras, the home map shows its default centre, has no marker and starts nothing.
        assertEquals(LatLng(-33.4489, -70.6693), map.cameraPosition.target)
        assertTrue(map.markers.isEmpty() && shadowOf(plain).nextStartedActivity == null)

        // A Metadata extra of 2 makes MainActivity start SearchActivity straight away.
        val destination = home(Intent(app, MainActivity::class.java).putExtra("Metadata", 2)).first
        assertEquals(SearchActivity::class.java.name, shadowOf(destination).nextStartedActivity.component!!.className)
    }

    @Test
    fun servicePickOpensItsRoutesAndKeepsTheSearch() {
        val activity = search("50")
        val next = click(activity, R.id.list_view, "506")!!
        assertEquals(BusSearchResultActivity::class.java.name, next.component!!.className)
        assertEquals("506", next.getParcelableExtra<BusService>("SelectedBus")!!.code)
        // Unlike a stop pick, a service pick leaves the search running, so back returns to it.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun recentSearchesAreFilteredByTheTypedPrefix() {
        // Saved before the activity starts, 506 is the only recent search.
        AppDatabase.getSearchDao().saveRecentService(AppDatabase.getSearchDao().service("506")!!)
        val activity = search()
        assertEquals(listOf("506"), items(activity, R.id.list_view_recent_queries).map { it.title })

        // With "50", the recents stay visible because 506 has that prefix. With "21", nothing
        // matches and both recent views hide.
        type(activity, "50")
        assertTrue(visible(activity, R.id.list_view_recent_queries) && visible(activity, R.id.recent_queries_view))
        type(activity, "21")
        assertFalse(visible(activity, R.id.list_view_recent_queries) || visible(activity, R.id.recent_queries_view))
        type(activity, "")
        // Clearing the box hides the suggestions and shows the full recent list again.
        assertFalse(visible(activity, R.id.suggestions_view) || visible(activity, R.id.list_view))
        assertTrue(visible(activity, R.id.list_view_recent_queries))
        assertEquals(listOf("506"), items(activity, R.id.list_view_recent_queries).map { it.title })
    }

    @Test
    fun favouritesListSavedStopsOrTheEmptyView() {
        val empty = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        assertTrue(visible(empty, R.id.no_fav_layout))
        assertFalse(visible(empty, R.id.list_view))

        // The favourite is inserted with raw SQL through the open helper, with addedAt 1. A new
        // activity is built afterwards, since the first one had already shown the empty view.
        database.openHelper.writableDatabase.execSQL("INSERT INTO favorite_stop (code, addedAt) VALUES ('PA433', 1)")
        val activity = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        assertFalse(visible(activity, R.id.no_fav_layout))
        // Picking a favourite starts home with a busStopParamId extra and finishes the list.
        val home = click(activity, R.id.list_view, "Parada 3 / Metro Baquedano")!!
        assertEquals("Parada 3 / Metro Baquedano", home.getStringExtra("busStopParamId"))
        assertTrue(activity.isFinishing)
    }
}
