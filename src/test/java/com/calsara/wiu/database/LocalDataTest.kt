/*
 * Checks the Room-backed local data against the rows that `DefaultDbTask.seed` writes. It covers
 * stop and service lookups, loading routes with their stops and shapes, choosing a schedule by day
 * type and hours, favourites, recent searches, text search and Parcelable round trips. Every test
 * starts from emptied tables reseeded from the same seed, so the counts and orders asserted here
 * follow from that seed. `ScheduleRepository.clock` is a shared static hook: tests replace it to
 * fix the time, and `@After` puts back the real calendar for the tests that follow.
 */
package com.calsara.wiu.database

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import c8.BusResources
import c8.BusRoute
import c8.Service
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.favourites.FavouriteStore
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.calsara.wiu.splashScreen.SplashTask
import com.mapbox.mapboxsdk.geometry.LatLng
import g9.RouteHelper
import g9.ScheduleRepository
import k9.Route
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var database: AppDatabase

    @Before
    fun seed() {
        database = AppDatabase.getDatabase(app)
        // `getDatabase` returns the same instance every time, so the tables are emptied before
        // seeding to keep rows from earlier tests out.
        database.clearAllTables()
        DefaultDbTask.seed(app)
    }

    @After
    fun resetClock() {
        ScheduleRepository.clock = { Calendar.getInstance() }
    }

    @Test
    fun oneDatabaseServesTheSeededRows() {
        assertSame(database, AppDatabase.getDatabase(app))
        val stop = database.stopDao.getByCode("PA433")!!
        assertEquals("Parada 3 / Metro Baquedano", stop.name)
        assertEquals(listOf("506", "210"), stop.services)
        assertEquals("Peñalolén", AppDatabase.getSearchDao().service("506")!!.destination)
        assertEquals("Baquedano", AppDatabase.getSearchDao().stop("BAQ")!!.name)
    }

    @Test
    fun splashTaskLoadsTheSeedOnceAndReports() {
        // The tables are emptied again so the task itself must load the seed.
        database.clearAllTables()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val payloads = mutableListOf<Bundle>()
        val listener = object : SplashTask.Listener {
            override fun onTaskComplete(payload: Bundle) { payloads.add(payload) }
        }
        DefaultDbTask(activity, listener).run()
        // The task runs twice. Both runs report "default_db", yet the counts of 11 stops, 8 routes
        // and 24 shape rows show the second run added nothing.
        DefaultDbTask(activity, listener).run()

        assertEquals(listOf("default_db", "default_db"), payloads.map { it.getString(SplashTask.TASK_METADATA) })
        assertTrue(RedApplication.isReady())
        database.query("SELECT (SELECT COUNT(*) FROM stop), (SELECT COUNT(*) FROM route), (SELECT COUNT(*) FROM shape)", null).use {
            it.moveToFirst()
            assertEquals(listOf(11, 8, 24), (0..2).map { column -> it.getInt(column) })
        }
    }

    @Test
    fun routeLoaderGivesBothDirectionsWithStopsAndShape() {
        // `blockingGet` waits for the load to finish. Each label is the direction followed by the
        // day type, for example "I L".
        val routes = BusRoute.CREATOR.loadRoutes(AppDatabase.getSearchDao().service("506")!!).blockingGet()
        assertEquals(listOf("I L", "I S", "I D", "R L"), routes.map { "${it.direction} ${it.dayType}" })
        assertEquals(listOf("PA433", "PA434", "PA435", "PA436"), routes[0].stops.map { it.code })
        // The return route lists the same stops in reverse order.
        assertEquals(listOf("PA436", "PA435", "PA434", "PA433"), routes[3].stops.map { it.code })
        assertEquals(7, routes[0].geometry.size)
        assertEquals(LatLng(-33.4369, -70.6330), routes[0].geometry.first())

        // The service is given here with direction "R", yet the same four routes come back, so the
        // direction does not narrow the load.
        val atStop = BusRoute.CREATOR.loadRoutes(Service("506", "#D9272E", "R")).blockingGet()
        assertEquals(routes.map { it.direction + it.dayType + it.destination }, atStop.map { it.direction + it.dayType + it.destination })
        assertTrue(BusRoute.CREATOR.loadRoutes(Service("999", "#000000", "I")).blockingGet().isEmpty())
    }

    @Test
    fun unknownStopsInASequenceAreDropped() {
        // The sequence has an unknown code between two known stops.
        database.scheduleDao.insertRoutes(listOf(Route("900", 3, "I", "", "L", "900I", "06:00:00-22:00:00", "#000000", "Centro", listOf("PA437", "GONE", "PA433"), 4)))
        val route = BusRoute.CREATOR.loadRoutes(Service("900", "#000000", "I")).blockingGet().single()
        assertEquals(listOf("PA437", "PA433"), route.stops.map { it.code })
        // This route has no shape rows, so its geometry is empty.
        assertTrue(route.geometry.isEmpty())
    }

    @Test
    fun currentRouteFollowsDayTypeAndHours() {
        val repository = ScheduleRepository(app)
        val routes = database.scheduleDao.getRoutesInDirection("506", "I")
        // A Tuesday at 10:00 falls on a weekday, so the "L" route is picked.
        ScheduleRepository.clock = { at(Calendar.TUESDAY, 10, 0) }
        assertEquals("L", repository.findCurrentRoute(routes)!!.dayType)
        // Saturday at 23:45 and Sunday at 06:00 fall outside every seeded route's hours, so no
        // route is picked.
        ScheduleRepository.clock = { at(Calendar.SATURDAY, 23, 45) }
        assertNull(repository.findCurrentRoute(routes))
        ScheduleRepository.clock = { at(Calendar.SUNDAY, 7, 0) }
        assertEquals("D", repository.findCurrentRoute(routes)!!.dayType)
        ScheduleRepository.clock = { at(Calendar.SUNDAY, 6, 0) }
        assertNull(repository.findCurrentRoute(routes))

        // This night route runs from 22:00 to 02:00, across midnight, so 01:00 matches it and
        // 03:00 does not.
        val night = Route("506", 3, "I", "N", "L", "", "22:00:00-02:00:00", "", "Peñalolén", listOf(), 0)
        ScheduleRepository.clock = { at(Calendar.TUESDAY, 1, 0) }
        assertSame(night, repository.findCurrentRoute(routes + night))
        ScheduleRepository.clock = { at(Calendar.TUESDAY, 3, 0) }
        assertNull(repository.findCurrentRoute(routes + night))
        // An empty list gives null rather than an error.
        assertNull(repository.findCurrentRoute(emptyList()))
    }

    @Test
    fun scheduleHasOneRoutePerDayType() {
        // There is one entry per day type, in the order L, S, D. The return direction has only a
        // weekday entry.
        val schedule = RouteHelper(app).getSchedule("506", "I").blockingGet()
        assertEquals(listOf("L", "S", "D"), schedule.map { it.dayType() })
        assertEquals("05:30:00-23:30:00", schedule[0].hours())
        assertEquals(listOf("L"), RouteHelper(app).getSchedule("506", "R").blockingGet().map { it.dayType() })
        assertTrue(RouteHelper(app).getSchedule("999", "I").blockingGet().isEmpty())
    }

    @Test
    fun favouritesAreKnownStopsOldestFirst() {
        assertTrue(FavouriteStore.load(app).isEmpty())
        // The rows are inserted with raw SQL, with `addedAt` 1, 2 and 3. "ZZZ" is not a seeded
        // stop, so the result keeps PA434 and then PA433, oldest first.
        database.openHelper.writableDatabase.execSQL("INSERT INTO favorite_stop (code, addedAt) VALUES ('PA434', 1), ('PA433', 2), ('ZZZ', 3)")
        assertEquals(listOf("PA434", "PA433"), FavouriteStore.load(app).map { it.code })
    }

    @Test
    fun recentSearchesAreNewestFirstOncePerItem() {
        val search = AppDatabase.getSearchDao()
        assertTrue(search.getRecentSearches().isEmpty())
        search.saveRecentStop(search.stop("PA433")!!)
        search.saveRecentService(search.service("506")!!)
        search.saveRecentCampaign(search.campaign("C001")!!)
        // Saving PA433 a second time moves it to the front instead of adding a second row. The
        // unknown "GONE" stop is left out of the result.
        search.saveRecentStop(search.stop("PA433")!!)
        search.saveRecent(dao.RecentSearch("stop", "GONE", 0))
        assertEquals(listOf("Parada 3 / Metro Baquedano", "Feria del Libro", "506"), search.getRecentSearches().map { it.title })
    }

    @Test
    fun searchMatchesCodePrefixesAndNameParts() {
        val search = AppDatabase.getSearchDao()
        // Stops match on a code prefix or on part of a name. "BAQUEDANO" finds both "Baquedano"
        // and "Metro Baquedano", so the match ignores case.
        assertEquals(listOf("PA433", "PA434", "PA435", "PA436", "PA437"), search.searchStops("PA43").map { it.code })
        assertEquals(listOf("BAQ", "PA433"), search.searchStops("BAQUEDANO").map { it.code })
        assertEquals(listOf("506"), search.searchServices("50").map { it.code })
        assertEquals(listOf("C001"), search.searchCampaigns("FERIA").map { it.id })
    }

    @Test
    fun routesAndStopsSurviveParcels() {
        val route = BusRoute.CREATOR.loadRoutes(Service("210", "#00A77F", "I")).blockingGet().first()
        val copy = throughParcel(route)
        assertEquals(listOf(route.code, route.color, route.dayType, route.direction, route.destination, route.schedule, route.variant),
            listOf(copy.code, copy.color, copy.dayType, copy.direction, copy.destination, copy.schedule, copy.variant))
        // Only the copy's `resourceId` is checked against a fixed value.
        assertEquals(2, copy.resourceId)
        assertEquals(route.stops.map { it.code }, copy.stops.map { it.code })
        assertEquals(route.geometry, copy.geometry)
        // The stop's services list survives the parcel in its original order.
        assertEquals(listOf("506", "210"), throughParcel(database.stopDao.getByCode("PA433")!!).services)
    }

    @Test
    fun busTypesPickTheirBody() {
        assertEquals(R.drawable.bus_body_2, BusResources.forType(2, 0).imageResource())
        assertTrue(BusResources.forType(2, 0).isLightBody())
        assertFalse(BusResources.forType(1, 0).isLightBody())
        // An unknown type such as 99 falls back to body 4.
        assertEquals(R.drawable.bus_body_4, BusResources.forType(99, 0).imageResource())
    }

    /**
     * The value is written, the parcel is rewound to position 0 and the value is read back with
     * the class's own loader. The `finally` block recycles the parcel even when reading fails.
     */
    private fun <T : android.os.Parcelable> throughParcel(value: T): T {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(value, 0)
            parcel.setDataPosition(0)
            @Suppress("DEPRECATION")
            return parcel.readParcelable(value.javaClass.classLoader)!!
        } finally {
            parcel.recycle()
        }
    }

    /**
     * Only the day, hour and minute are set, inside the current week. Seconds and milliseconds
     * keep the values from the moment of the call.
     */
    private fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_WEEK, day)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }
}
