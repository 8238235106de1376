/*
 * Runs BusService and MetroService under Robolectric with simulated GPS fixes. It checks the
 * notifications they post, the trip records the server's TripRoutes state receives and the routes
 * posted on RouteEvents. seed fills the database with default stops and places plate BUS1 of 506
 * in SinopticRoutes state before each test. startBus and startMetro start a service, and startBus
 * also waits for its gps request. fix and fixAt feed locations, and go posts a destination. ended
 * and metroEnd wait for the server's end record, and text reads a posted notification through
 * texts().
 */
package com.calsara.wiu.trip

import ab.Bus
import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.ListView
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.search.SearchActivity
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.calsara.wiu.stubs.SinopticRoutes
import com.calsara.wiu.stubs.TripRoutes
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.calsara.wiu.testing.texts
import com.calsara.wiu.trip.bus.service.BusService
import com.calsara.wiu.trip.metro.service.MetroService
import fc.RouteEvents
import k9.Stop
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
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class TripServicesTest {

    @get:Rule
    val rule = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(LocationManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * The server's record of trips, keyed by trip token; ends counts the end reports and end holds
     * the last one.
     */
    private lateinit var trips: TripRoutes.State

    @Before
    fun seed() {
        DefaultDbTask.seed(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This placement gives trips of plate BUS1 the direction "I" that busTripToDestination
        // waits for.
        rule.state(SinopticRoutes.State::class.java).place("506", "I", "BUS1", "506-9", 0.0, 0.0)
        trips = rule.state(TripRoutes.State::class.java)
    }

    /**
     * The !! fails the test at once if the code is not among the seeded stops.
     */
    private fun stop(code: String) = AppDatabase.getDatabase(app).stopDao.getByCode(code)!!

    /**
     * Returns null when no notification with that id is posted.
     */
    private fun text(id: Int) = shadowOf(notifications).getNotification(id)?.texts(app)

    private fun fix(lat: Double, lon: Double) {
        shadowOf(locations).simulateLocation(Location("gps").apply { latitude = lat; longitude = lon })
        // until { true } idles the main looper once, so the service handles the fix before the
        // next assertion.
        Settle.until { true }
    }

    private fun fixAt(stop: Stop) = fix(stop.latitude, stop.longitude)

    /**
     * An empty route becomes null, so go(b) posts a destination with no route.
     */
    private fun go(destination: Stop, vararg route: Stop) =
        RouteEvents.getInstance().post(RouteEvents.RouteData(destination, route.toList().ifEmpty { null }))

    private fun startBus(plate: String = "BUS1"): Pair<BusService, Bus> {
        // The trip token "t-" plus the plate is the key the trip is found under in trips.
        val bus = Bus("506", "506-9", plate, tripToken = "t-$plate")
        val service = Robolectric.buildService(BusService::class.java, Intent().putExtra("Bus", bus)).create().startCommand(0, 1).get()
        // Fixes only reach the service after it has registered for gps updates, so this waits for
        // that request.
        assertTrue(Settle.until { shadowOf(locations).getLocationRequests("gps").isNotEmpty() })
        return Pair(service, bus)
    }

    /**
     * Stopping is sent as another start command with the STOP_SERVICE_ACTION action and start id
     * 2.
     */
    private fun end(service: Service) = service.onStartCommand(Intent().setAction("STOP_SERVICE_ACTION"), 0, 2)

    /**
     * Waits for exactly one end report and returns its "reason". If no report comes in time, the
     * !! or the null end throws.
     */
    private fun ended(token: String) = Settle.until { trips.trips[token]?.ends == 1 }.let { trips.trips[token]!!.end.get("reason").asInt }

    private val oneStopLeft = "Llegando a destino\nQueda un paradero para llegar a tu destino"

    @Test
    fun busTripToDestination() {
        val (service, bus) = startBus()
        // The Bus handed over in the start intent shows tripCount 1 after the service has started.
        assertEquals(1, bus.tripCount)
        assertEquals("506 - BUS1\n[Terminar viaje]\n[Definir destino]", text(5547))
        assertTrue(Settle.until { trips.trips["t-BUS1"]?.direction == "I" })
        // The destination is PA436 on the route PA433, PA434, PA435, PA436.
        go(stop("PA436"), stop("PA433"), stop("PA434"), stop("PA435"), stop("PA436"))
        fixAt(stop("PA434"))
        // At PA434 two stops remain, PA435 and PA436. texts() runs the stop name and code
        // together, giving "Los LeonesPA436".
        assertTrue(text(5547)!!.startsWith("2 paraderos hasta: Parada 1 / Los LeonesPA436"))
        fixAt(stop("PA435"))
        assertEquals(oneStopLeft, text(5548))
        fixAt(stop("PA436"))
        // Reaching the destination ends the trip with reason 3. Notification 5547 goes away, 5548
        // asks for a rating, MODE_KEY becomes 3 and the service stops itself.
        assertEquals(3, ended("t-BUS1"))
        assertNull(text(5547))
        assertEquals("Has llegado a tu destino\n¿Cómo estuvo tu viaje en el servicio 506?", text(5548))
        assertEquals(3, RedApplication.getDefaultPreferences().getInt("MODE_KEY", -1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun definirDestinoPostsTheChosenStopWithTheTripBusRouteOrAStationAlone() {
        val service = startBus().first
        // Binding BusService from an activity now returns this running service's binder, so the
        // home screen talks to the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, BusService::class.java),
            ComponentName(app, BusService::class.java), service.onBind(Intent()))
        // AsyncTasks run inline on the calling thread, so search results are ready without extra
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        val posted = RouteEvents.getInstance().observe().test()
        // savedIntent is the intent behind the "Definir destino" action's PendingIntent, and its
        // extras are passed on to the home screen.
        val splash = shadowOf(shadowOf(notifications).getNotification(5547).actions.first { it.title == "Definir destino" }.actionIntent).savedIntent
        // Waits until the list has more than row entries before clicking row. The search's result
        // intent is then fed into a new MainActivity, and the looper idles so the route is posted.
        fun choose(text: String, row: Int) {
            // The splash hands "Metadata" on to the home screen, which opens the search.
            Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtras(splash)).setup()
            val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
            search.findViewById<EditText>(R.id.edit_text).setText(text)
            val list = search.findViewById<ListView>(R.id.list_view)
            Settle.until { list.adapter.count > row }
            list.adapter.getView(row, null, list).performClick()
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(search).nextStartedActivity).setup()
            shadowOf(Looper.getMainLooper()).idle()
        }
        choose("Los Leones", 0)
        choose("Salvador", 1)
        // Los Leones posts PA436 together with BUS1's route from PA433, while Salvador posts SAL
        // with a null route.
        assertEquals(listOf("PA436" to listOf("PA433", "PA434", "PA435", "PA436"), "SAL" to null),
            posted.values().map { it.stop!!.code to it.route?.map(Stop::code) })
    }

    @Test
    fun busAlertsOncePerTripAndOnlyWhenWanted() {
        // 205 m and 100 m before PA435
        val m = Stop("M", "M", "", 3, -33.43047, -70.61845, listOf("506"))
        val n = Stop("N", "N", "", 3, -33.430035, -70.617475, listOf("506"))
        val prefs = RedApplication.getDefaultPreferences()
        // Stop-count alerts are off here, so in this first trip only the distance alert can
        // appear.
        prefs.edit().putBoolean("travel_preference_stops", false).commit()
        val first = startBus().first
        go(stop("PA435"), stop("PA434"), m, n, stop("PA435"))
        fixAt(m)
        assertEquals("Llegando a destino\nQuedan 300.0 mts para llegar a tu destino", text(5548))
        // After the alert is dismissed, the next fix at n posts nothing, so within one trip the
        // alert is not repeated.
        notifications.cancel(5548)
        fixAt(n)
        assertNull(text(5548))
        end(first)
        notifications.cancelAll()

        // The second trip turns stop alerts on and distance alerts off.
        prefs.edit().putBoolean("travel_preference_stops", true).putBoolean("travel_preference_distance", false).commit()
        val second = startBus().first
        go(stop("PA435"), stop("PA434"), m, n, stop("PA435"))
        fixAt(m)
        // m is two stops before PA435, so no stop alert yet; at n, the last stop before it, the
        // one-stop alert appears.
        assertNull(text(5548))
        fixAt(n)
        assertEquals(oneStopLeft, text(5548))
        notifications.cancel(5548)
        // Revisiting m and n in the same trip posts no second alert.
        fixAt(m)
        fixAt(n)
        assertNull(text(5548))
        end(second)
    }

    @Test
    fun busTripEndedByTheUserWithAndWithoutAListener() {
        end(startBus().first)
        // A user-ended trip reports reason 0 and posts the "Terminaste tu viaje" rating prompt.
        assertEquals(0, ended("t-BUS1"))
        assertEquals("Terminaste tu viaje\n¿Cómo estuvo tu viaje en el servicio 506?", text(5548))
        notifications.cancelAll()

        val (bound, bus) = startBus("BUS2")
        val ends = mutableListOf<Pair<Bus?, Int>>()
        val binder = bound.onBind(Intent()) as BusService.LocalBinder
        binder.service.setStatusListener(object : BusService.StatusListener {
            override fun onNotificationReset() {}
            override fun onTripEnded(currentBus: Bus?, mode: Int) {
                ends.add(Pair(currentBus, mode))
            }
        })
        // A Bus carrying only a direction updates the current trip, and the server then records
        // direction "R" for t-BUS2.
        binder.service.updateCurrentBus(Bus(direction = "R"))
        assertTrue(Settle.until { trips.trips["t-BUS2"]?.direction == "R" })
        // With a StatusListener set, onTripEnded gets the started Bus and reason 0, and no rating
        // notification 5548 is posted.
        end(bound)
        assertEquals(listOf(Pair<Bus?, Int>(bus, 0)), ends)
        assertNull(text(5548))
    }

    @Test
    fun busTripEndsWithoutDirectionOrOffRoute() {
        // Plate UNKNOWN is not placed in the seeded SinopticRoutes state.
        val unknown = startBus("UNKNOWN").first
        // Ten fixes, each 0.0001° of latitude apart, leave this trip open.
        repeat(10) { fix(-33.4369 + it * 0.0001, -70.633) }
        assertNull(trips.trips["t-UNKNOWN"]!!.end)
        // The next fix, at -33.4379, ends the trip with reason 1 and the "Hemos finalizado tu
        // viaje" notice.
        fix(-33.4379, -70.633)
        assertEquals(1, ended("t-UNKNOWN"))
        assertEquals("Hemos finalizado tu viaje\nDebes estar cerca del bus", text(5548))
        // The service's next trip without a direction gets its own ten updates.
        unknown.onStartCommand(Intent().putExtra("Bus", Bus("506", "506-9", "OTHER", tripToken = "t-OTHER")), 0, 3)
        assertTrue(Settle.until { shadowOf(locations).getLocationRequests("gps").isNotEmpty() })
        fix(-33.4369, -70.633)
        assertNull(trips.trips["t-OTHER"]!!.end)
        // A service destroyed during a trip stops its location updates.
        unknown.onDestroy()
        assertTrue(shadowOf(locations).getLocationRequests("gps").isEmpty())

        // BUS1 does get a direction. Four fixes near -33.50, -70.70 leave its trip open, and the
        // fifth ends it with reason 2.
        startBus()
        repeat(4) { fix(-33.50 + it * 0.0001, -70.70) }
        assertNull(trips.trips["t-BUS1"]!!.end)
        fix(-33.5005, -70.70)
        assertEquals(2, ended("t-BUS1"))
    }

    // Metro line L9: A, then B.
    private val a = Stop("A9", "Estación A", "", 1, -33.40, -70.55, listOf("L9"))
    /**
     * Both stations are stored with type 1 and line L9; startMetro inserts them so the service can
     * find them.
     */
    private val b = Stop("B9", "Estación B", "", 1, -33.41, -70.56, listOf("L9"))

    private fun startMetro(): MetroService {
        AppDatabase.getDatabase(app).stopDao.insertAll(listOf(a, b))
        // The end record reports this SIM operator name as the carrier, capitalised as "Acme".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperatorName("acme")
        return Robolectric.buildService(MetroService::class.java, Intent()).create().startCommand(0, 1).get()
    }

    /**
     * Waits for any trip to get an end record; single() then asserts that only one trip exists.
     */
    private fun metroEnd() = Settle.until { trips.trips.values.any { it.end != null } }.let { trips.trips.values.single() }

    @Test
    fun metroTripToDestination() {
        startMetro()
        // Before any fix, the metro notification 5548 shows that the nearest station is being
        // looked for.
        assertTrue(text(5548)!!.contains("Buscando estación más cercana..."))
        fixAt(a)
        assertTrue(text(5548)!!.contains("Estación A\n[Terminar viaje]"))
        go(b)
        // With A as the current station, posting B alone shows "1 estación hasta" on 5548 and the
        // one-station alert on 5549.
        assertTrue(Settle.until { text(5548)?.contains("Estación A1 estación hasta: Estación B") == true })
        assertEquals("Llegando a destino\nQueda una estación para llegar a tu destino", text(5549))
        notifications.cancel(5549)
        // Posting the same destination twice more, with about 500 ms of looper time each, brings
        // no new alert after the cancel.
        repeat(2) {
            go(b)
            Settle.until(500) { false }
        }
        assertNull(text(5549))
        fixAt(b)
        // Arriving at B sends one end record listing A9 then B9 and the carrier, posts the rating
        // prompt on 5549 and sets MODE_KEY to 5.
        val end = metroEnd().end
        assertEquals("Acme", end.get("carrier").asString)
        assertEquals(listOf("A9", "B9"), end.getAsJsonArray("stations").map { it.asJsonObject.get("code").asString })
        assertEquals("Has llegado a tu destino\n¿Cómo estuvo tu viaje en metro?", text(5549))
        assertEquals(5, RedApplication.getDefaultPreferences().getInt("MODE_KEY", -1))
    }

    @Test
    fun metroTripStoppedTwiceReportsOnce() {
        val binder = startMetro().onBind(null) as MetroService.LocalBinder
        val stops = mutableListOf<Pair<Int, String>>()
        binder.service().setTripListener(object : MetroService.TripListener {
            override fun onTripStopped(mode: Int, tripToken: String) {
                stops.add(Pair(mode, tripToken))
            }
        })
        // Two stop commands reach the listener once, with mode 4 and the trip's token. The server
        // sees a single end, the stopped signal emits true and no notification 5549 is left.
        repeat(2) { end(binder.service()) }
        val trip = metroEnd()
        assertEquals(listOf(Pair(4, trip.token)), stops)
        assertEquals(1, trip.ends)
        assertTrue(binder.stoppedSignal()!!.blockingFirst())
        assertNull(text(5549))
    }
}
