/*
 * A process-wide event hub for trip destinations and progress.
 */
package fc

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import k9.Stop

/** The trip's chosen destinations, and the services' progress towards them. */
class RouteEvents private constructor() {
    /**
     * A PublishSubject delivers only later posts, so subscribers miss destinations posted before
     * they subscribed.
     */
    private val routes = PublishSubject.create<RouteData>()
    /**
     * A BehaviorSubject replays the latest progress to each new subscriber.
     */
    private val stops = BehaviorSubject.create<StopEvent>()

    /**
     * The two post overloads choose their stream by the argument type.
     */
    fun post(data: RouteData) = routes.onNext(data)

    fun observe(): Observable<RouteData> = routes

    fun post(event: StopEvent) = stops.onNext(event)

    fun progress(): Observable<StopEvent> = stops

    /** A destination and the stops leading to it (null on the metro); a null stop clears it. */
    data class RouteData(val stop: Stop?, val route: List<Stop>?)

    /** count stops left, value and unit to go (metres or minutes), plural the resource naming the stops. */
    data class StopEvent(val count: Int, val value: Number, val unit: String, val plural: Int)

    companion object {
        private val instance = RouteEvents()

        @JvmStatic
        fun getInstance() = instance
    }
}
