/*
 * Shows a live diagram of one bus service's direction, with the buses placed between the stops
 * along the route, and opens bus or stop details when one is tapped. onCreate reads the service
 * and stop from the intent, loads its routes and picks the route that is running now. loadSchedule
 * polls the server every 30 seconds into sinopticData. refreshSchedule turns each result into
 * segments: buildSegments, then splitSegments, then groupByDistance, then updateViews. route,
 * sinopticData and firstLoad are shared between these steps, and selectRoute decides whether a
 * route change needs a new poll or only a redraw.
 */
package com.calsara.wiu.sinoptico

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.geometry.LatLng
import com.calsara.wiu.R
import com.calsara.wiu.infoDetail.bus.BusReportDetailsActivity
import com.calsara.wiu.infoDetail.stop.busStop.BusStopDetailsActivity
import com.calsara.wiu.search.busSearch.RoutePickerActivity
import ab.Bus
import model.EventInfo
import model.SinopticBus
import model.SinopticData
import model.StopPoint
import c8.Service
import c8.BusRoute
import g9.ScheduleRepository
import k9.Route
import k9.Stop
import widgets.BusSelector
import widgets.SegmentAdapter
import widgets.StopAdapter
import segments.BusGroup
import segments.BusItem
import segments.GroupedSegment
import segments.Segment
import segments.StopItem
import tc.BaseActivity
import cb.ApiCaller
import cb.ApiClient
import api.EventService
import api.SinopticService
import requests.PeriodicRequester
import layout.LayoutDecorator
import geometry.RouteGeometry
import geo.Point
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class SinopticActivity : BaseActivity(), SegmentAdapter.Listener, StopAdapter.Listener {

    private var timeLayout: View? = null
    private var listView: ListView? = null
    private var progressBar: ProgressBar? = null
    private var refreshImage: View? = null
    private var refreshLayout: View? = null
    private var refreshClickListener: View.OnClickListener? = null
    private var infoPanel: BusSelector? = null

    private var service: Service? = null
    private var stop: Stop? = null

    private var sinopticSubscription: Disposable? = null

    private var busSubscription: Disposable? = null
    private var stopSubscription: Disposable? = null

    /**
     * Passed to the adapter as the zoom flag. It is true only for the first render after the
     * direction changes, and refreshSchedule clears it.
     */
    private var firstLoad = true

    private var route: BusRoute? = null
    /**
     * Holds the last poll result, so a variant change within the same direction can be redrawn
     * without a request.
     */
    private var sinopticData: SinopticData? = null
    private var headerSubtitle: TextView? = null
    private var adapter: SegmentAdapter? = null
    private var scheduleText: TextView? = null
    private var dayTypeText: TextView? = null
    private var variantText: TextView? = null
    private var variantImage: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are required, and the !! throws when either is missing.
        val service = intent.getParcelableExtra<Service>("Service")!!
        val stop = intent.getParcelableExtra<Stop>("BusStop")!!
        // Blocks until the routes are loaded, because initViews and the choice of the current
        // route both need the full list.
        val routes = BusRoute.CREATOR.loadRoutes(service).blockingGet()

        val frameLayout = FrameLayout(this)
        val inflater = layoutInflater
        inflater.inflate(R.layout.activity_sinoptico, frameLayout)
        LayoutDecorator(this, inflater, frameLayout)
        setContentView(frameLayout)

        initViews(service, stop, routes)

        this.service = service
        this.stop = stop

        val scheduleRepository = ScheduleRepository(this)

        // Keeps only the routes whose direction equals service.rid, turning them into Route
        // objects that ScheduleRepository can check against the timetable.
        val routesInDirection = routes
            .groupBy { it.direction }
            .toList()
            .firstOrNull { it.first == service.rid }
            ?.second
            ?.map {
                Route(it.code, 3, it.direction, it.variant, it.dayType, "", it.schedule, it.color, it.destination, listOf(), it.resourceId)
            } ?: listOf()

        // When no route is current, route stays null: nothing is selected, and refreshSchedule
        // draws nothing until the picker or a result sets one.
        val nearestService = scheduleRepository.findCurrentRoute(routesInDirection)
        nearestService?.let { nearest ->
            routes.first {
                it.dayType == nearest.dayType &&
                        it.destination == nearest.destination &&
                        it.variant == nearest.variant &&
                        it.direction == nearest.direction
            }.let(::selectRoute)
        }
    }

    private fun initViews(service: Service, stop: Stop, routes: ArrayList<BusRoute>) {
        val titleTextView = findViewById<TextView>(R.id.header_title)
        headerSubtitle = findViewById(R.id.header_subtitle)
        val changeOrientationButton = findViewById<ImageView>(R.id.change_orientation_button)
        listView = findViewById(R.id.list_view)
        scheduleText = findViewById(R.id.schedule)
        dayTypeText = findViewById(R.id.day_type)
        variantText = findViewById(R.id.variant_text)
        variantImage = findViewById(R.id.variant_image)
        timeLayout = findViewById(R.id.time_layout)

        titleTextView?.text = service.name
        // service.color must be a string that Color.parseColor accepts, or this throws.
        titleTextView?.setBackgroundColor(Color.parseColor(service.color))

        adapter = SegmentAdapter(this, service, this)
        listView?.adapter = adapter

        changeOrientationButton?.setOnClickListener {
           // Does nothing until a route is selected, because openRoutePicker needs one to mark as
           // current.
           openRoutePicker(this, routes, it)
        }

        progressBar = findViewById(R.id.progress_bar)
        progressBar?.indeterminateDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.background_white), PorterDuff.Mode.SRC_IN)
        refreshImage = findViewById(R.id.refresh_image)
        refreshLayout = findViewById(R.id.refresh_layout)
        // Kept in a field so showRefreshButton can put it back after loadSchedule swaps in the
        // no-op listener.
        refreshClickListener = View.OnClickListener { onRefreshClick(this, it) }
        infoPanel = BusSelector(this, service.color, this)
    }

    private fun openRoutePicker(activity: SinopticActivity, routes: ArrayList<BusRoute>, view: View) {
        // The picker gets every route plus the current one, and its choice comes back through
        // onActivityResult.
        activity.route?.let {
            val intent = Intent(activity, RoutePickerActivity::class.java).apply {
                putParcelableArrayListExtra("routes", routes)
                putExtra("selected", it)
            }
            activity.startActivityForResult(intent, SELECT_ROUTE_REQUEST)
        }
    }

    private fun onRefreshClick(activity: SinopticActivity, view: View?) {
        activity.loadSchedule()
    }

    private fun loadSchedule() {
        // Disposing first ensures only one polling chain runs at a time. onCreate, onStart,
        // refresh clicks and direction changes can all call this.
        sinopticSubscription?.dispose()
        progressBar?.visibility = View.VISIBLE
        refreshImage?.visibility = View.GONE
        // Refreshing is disabled while a request is running
        refreshLayout?.setOnClickListener { noOpClick(it) }
        // repeatWhen subscribes again 30 seconds after each successful emission, so every cycle
        // makes a fresh request with the current service, route direction and stop.
        sinopticSubscription = Single.create<SinopticData> { fetchSinoptic(this, it) }
            .repeatWhen { it.delay(30, TimeUnit.SECONDS) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                // A failed request ends the polling; the refresh button starts it again.
                onError = { showRefreshButton() },
                onComplete = {},
                onNext = { sinoptico ->
                    sinopticData = sinoptico
                    refreshSchedule()
                    Toast.makeText(this, "Información de servicio actualizada", Toast.LENGTH_SHORT).show()
                    showRefreshButton()
                }
            )
    }

    /** Ends a request: the spinner goes and the refresh button takes clicks again. */
    private fun showRefreshButton() {
        // Runs after every successful poll as well as on error, so the spinner shows only while a
        // request is in flight.
        progressBar?.visibility = View.GONE
        refreshImage?.visibility = View.VISIBLE
        refreshLayout?.setOnClickListener(refreshClickListener)
    }

    private fun noOpClick(view: View) {
    }

    private fun fetchSinoptic(activity: SinopticActivity, emitter: SingleEmitter<SinopticData>) {
        val networkService = ApiClient.getInstance().create(SinopticService::class.java)
        val callHandler = ApiCaller()
        // Any of these may be null (for example, before a route is chosen), and the null is sent
        // as is.
        val sinopticCall = networkService.getSinoptico(activity.service?.name, activity.route?.direction, activity.stop?.code)
        callHandler.enqueue(sinopticCall, object : Callback<SinopticData> {
            override fun onResponse(call: Call<SinopticData>, response: Response<SinopticData>) {
                // A response without a body becomes an HttpException, which ends the polling
                // through onError.
                response.body()?.let { sinoptico ->
                    Completable.merge(sinoptico.buses.map { bus ->
                        bus.withService(activity.service?.name ?: "")
                    }).subscribe({
                        // Emits only after every bus's withService Completable has completed. An
                        // empty bus list completes at once, and any failure fails the whole poll.
                        emitter.onSuccess(sinoptico)
                    }, emitter::onError)
                } ?: emitter.onError(HttpException(response))
            }

            override fun onFailure(call: Call<SinopticData>, t: Throwable) {
                emitter.onError(t)
            }
        })
    }


    fun selectRoute(route: BusRoute) {
        // A new direction needs new data from the server, so polling restarts and the next render
        // zooms. The same direction only reuses sinopticData with the new variant.
        if (this.route?.direction != route.direction) {
            sinopticSubscription?.dispose()
            this.route = route
            firstLoad = true
            headerSubtitle?.text = String.format("%s %s", "Hacia", route.destination)
            loadSchedule()
        }
        else {
            this.route = route
            refreshSchedule()
        }
    }

    private fun refreshSchedule() {
        // Does nothing until both a poll result and a route exist, so the first call after
        // onCreate may render nothing.
        sinopticData?.let { sinoptic ->
            route?.let { route ->
                val segments = groupByDistance(
                    splitSegments(
                        buildSegments(
                            sinoptic, route.stops, route.geometry
                        )
                    )
                )
                updateViews(route, segments, firstLoad)
                firstLoad = false
            }
        }
    }

    /**
     * timeLayout is shown only when ScheduleRepository finds this route running at the current
     * time.
     */
    private fun updateViews(route: BusRoute, segments: List<GroupedSegment>, zoom: Boolean) {
        val scheduleRepository = ScheduleRepository(this)
        val routes = listOf(route)
            .map {
                Route(it.code, 3, it.direction, it.variant, it.dayType, "", it.schedule, it.color, it.destination, listOf(), it.resourceId)
            }
        val nearestService = scheduleRepository.findCurrentRoute(routes)
        if (nearestService != null) {
            timeLayout?.visibility = View.VISIBLE
        } else {
            timeLayout?.visibility = View.GONE
        }
        scheduleText?.text = route.schedule
        headerSubtitle?.text = String.format("%s %s", "Hacia", route.destination)
        adapter?.let {
            // select returns a list position. The list scrolls to one row above it so the row
            // before stays in view, and positions of 0 or below leave the scroll unchanged.
            val position = it.select(segments, zoom, stop)
            if (position > 0) {
                listView?.setSelection(position - 1)
            }
        }
    }

    /**
     * Projects each bus and each route stop onto the route line to get a distance along it, then
     * sorts them all together. Each stop closes a segment holding the buses seen since the
     * previous stop. With stops at 100 and 300 and buses at 50, 250 and 350, this gives [stop 100:
     * bus 50] and [stop 300: bus 250], and bus 350 is dropped because no stop follows it.
     */
    private fun buildSegments(sinoptic: SinopticData, stops: List<Stop>, points: List<LatLng>): List<Segment> {
        val geometry = RouteGeometry()
        geometry.setPoints(points.map { Point(it.latitude, it.longitude) })
        val busItems = sinoptic.buses.map {
            BusItem(it, geometry.project(Point(it.lat, it.lon)))
        }
        val stopItems = stops.map {
            // Uses the server's StopPoint for the stop when its code matches, or else a new one.
            // Either way, the name and Stop come from the route.
            val stopPoint = sinoptic.stops.firstOrNull { s ->
                s.code == it.code
            } ?: StopPoint(it.code, it.name)
            stopPoint.name = it.name
            stopPoint.stop = it
            StopItem(stopPoint, geometry.project(Point(it.latitude, it.longitude)))
        }
        val mixedItems: List<DistancedItem> = busItems + stopItems
        val sortedItems = mixedItems.sortedBy { it.distance }
        val busStack = mutableListOf<BusItem>()
        var startStop: StopItem? = null
        var endStop: StopItem?
        val segments = mutableListOf<Segment>()
        for (item in sortedItems) {
            if (item is BusItem) {
                busStack.add(item)
            }
            if (item is StopItem) {
                endStop = item
                val segment = makeSegment(busStack, startStop, endStop)
                segments.add(segment)
                busStack.clear()
                startStop = endStop
            }
        }
        return segments
    }

    private fun makeSegment(
        busStack: MutableList<BusItem>,
        startStop: StopItem?,
        endStop: StopItem
    ): Segment {
        // The first segment has no start stop, so it is measured from distance 0.
        var segmentLength = 0.0
        var segmentStart = 0.0
        startStop?.let {
            segmentStart = it.distance
        }
        val segmentEnd = endStop.distance
        segmentLength = segmentEnd - segmentStart
        val endStopPoint = endStop.stopPoint
        val busses = busStack.map { bus ->
            val distanceFromStart = bus.distance - segmentStart
            // Turns the distance into a fraction of the segment. For a bus at 250 in the segment
            // 100–300, this is (250-100)/200 = 0.75, and for bus 50 in the first segment it is
            // 50/100 = 0.5.
            val relativeDistance = distanceFromStart / segmentLength
            // Stores the distance still left to the end stop, not a time.
            bus.bus.minutesLeft = segmentEnd - bus.distance
            Pair(bus.bus, relativeDistance)
        }
        return Segment(endStopPoint, busses)
    }

    /**
     * BusItem and StopItem both implement this, which lets buildSegments sort them in one list.
     */
    interface DistancedItem {
        val distance: Double
    }

    // Moves buses close to the start of a segment into the end of the previous one
    private fun splitSegments(segments: List<Segment>): List<Segment> {
        // An item below this fraction moves to the previous segment, shifted by 1-0.932 = 0.068,
        // so 0.5 becomes 0.568 there. An item at or above it stays, shifted down, so 0.95 becomes
        // 0.018.
        val splitPoint = 0.932

        // Placeholder before the first real segment. It receives the first segment's moved items,
        // so the result has one more segment than the input.
        var previousSegment = Segment(StopPoint("", ""), listOf())
        val emptyItems = ArrayList<Pair<SinopticBus, Double>>()
        val result = mutableListOf(previousSegment)

        segments.forEach { segment ->
            val s = Segment(segment.stopInfo, emptyItems.toMutableList())
            segment.items.map {
                if (it.second < splitPoint) {
                    previousSegment.add(Pair(it.first, it.second + (1 - splitPoint)))
                } else {
                    s.add(Pair(it.first, it.second - splitPoint))
                }
                it
            }
            result.add(s)
            previousSegment = s
        }
        return result
    }

    companion object {
        private const val SELECT_ROUTE_REQUEST = 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            data?.getParcelableExtra<BusRoute>("selected")?.let(::selectRoute)
        }
    }

    /**
     * Within each segment, an item joins the open group while it is within 0.275 of that group's
     * distance. Otherwise the group is closed and a new one starts. The second pass carries the
     * last group above 0.75 into the next segment.
     */
    private fun groupByDistance(segments: List<Segment>): List<GroupedSegment> {
        val threshold = 0.275

        val newSegments = mutableListOf<GroupedSegment>()
        segments.forEach { s ->
            var group: BusGroup? = null
            val groupedSegment = GroupedSegment(s.stopInfo, listOf())
            for (item in s.items) {
                val current = group
                if (current == null) {
                    group = BusGroup()
                    group.add(item)
                } else {
                    if (abs(current.distance - item.second) < threshold) {
                        current.add(item)
                    } else {
                        groupedSegment.add(current)
                        group = BusGroup()
                        group.add(item)
                    }
                }
            }
            group?.let { groupedSegment.add(it) }
            newSegments.add(groupedSegment)
        }

        // A group near the end of a segment is carried over to the start of the next one
        var carried: BusGroup? = null
        return newSegments.map { segment ->
            carried?.let { previous ->
                val first = segment.groups.firstOrNull()
                // The carried group is placed at its distance minus 1.01 in the next segment. A
                // carried group at 0.9 gives -0.11, and a first group at 0.1 is 0.21 away, which
                // is under 0.275, so the two merge. A first group at 0.2 is 0.31 away, so an
                // overflow group is added at -0.11 instead.
                if (first != null && abs(first.distance - (previous.distance - 1.01)) < threshold) {
                    for (bus in first.buses) {
                        // Merged buses are added to the carried group at their distance plus 1,
                        // before the first group takes on the carried group's position and buses.
                        previous.add(Pair(bus, first.distance + 1))
                    }
                    first.distance = previous.distance - 1.01
                    first.buses = previous.buses
                } else {
                    val overflow = BusGroup()
                    overflow.distance = previous.distance - 1.01
                    overflow.buses = previous.buses
                    segment.add(overflow)
                }
            }
            // Reset on every segment, so only a group from the segment directly before is carried.
            // The loop keeps the last group above 0.75.
            carried = null
            for (group in segment.groups) {
                if (group.distance > 0.75) {
                    carried = group
                }
            }
            segment
        }
    }

    override fun onSegmentSelected(item: BusGroup) {
        // A group of several buses opens the selector so the user can pick one. A single bus goes
        // straight to its details.
        if (item.buses.size > 1) {
            infoPanel?.update(item.buses)
        }
        else {
            onBusSelected(item.buses.first())
        }
    }

    override fun onBusSelected(bus: SinopticBus) {
        infoPanel?.dismiss()
        // Cancels any earlier fetch, so only the latest tapped bus opens its report.
        busSubscription?.dispose()
        busSubscription = Single.create<EventInfo> {
            fetchEvents(bus, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Toast.makeText(this, "No se pudo cargar la información del bus, intente más tarde", Toast.LENGTH_SHORT).show()
                },
                onSuccess = { eventsData ->
                    val selectedBusData = Bus(service?.name ?:"", bus.machineId, bus.lineId, eventsData.events, service?.rid ?:"")
                    startActivity(
                        BusReportDetailsActivity.createIntent(
                            this, selectedBusData, true
                        )
                    )
                }
            )
    }

    override fun onStopSelected(stop: Stop) {
        stopSubscription?.dispose()

        // Points the shared PeriodicRequester at the tapped stop. onStart sets it back to this
        // screen's stop.
        PeriodicRequester.instance.setStop(stop)

        stopSubscription = PeriodicRequester.instance.periodic()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                val stopInfo = it.stopInfo
                stopInfo?.let {
                    startActivity(
                        BusStopDetailsActivity.createIntent(this, stopInfo, stop, "Services")
                    )
                }
                stopSubscription?.dispose()
            })
    }

    private fun fetchEvents(bus: SinopticBus, emitter: SingleEmitter<EventInfo>) {
        val networkService = ApiClient.getInstance().create(EventService::class.java)
        val callHandler = ApiCaller()
        networkService.getEvents(bus.machineId).let { call ->
            callHandler.enqueue(call, object : Callback<EventInfo> {
                override fun onResponse(call: Call<EventInfo>, response: Response<EventInfo>) {
                    // A response without a body is turned into an HttpException, so the caller
                    // shows its error toast.
                    response.body()?.let { emitter.onSuccess(it) } ?: emitter.onError(HttpException(response))
                }

                override fun onFailure(call: Call<EventInfo>, t: Throwable) {
                    emitter.onError(t)
                }
            })
        }
    }

    override fun getScreenTitle(): String? {
        return String.format("Servicio %s", service?.name)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_stop, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        // Tints the stop menu icon white to match the action bar.
        menu.findItem(R.id.stop).icon?.setColorFilter(ContextCompat.getColor(this, R.color.background_white), PorterDuff.Mode.SRC_ATOP)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.stop) {
            // The stop menu item closes this screen and returns to the previous one.
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // Restarts the polling that onStop disposed, and sets the shared requester back to this
        // screen's stop.
        loadSchedule()
        PeriodicRequester.instance.start()
        stop?.let {
            PeriodicRequester.instance.setStop(it)
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the schedule polling is stopped here, while the bus and stop subscriptions are left
        // as they are.
        sinopticSubscription?.dispose()
    }
}
