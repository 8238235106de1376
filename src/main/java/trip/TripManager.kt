/*
 * Turns location fixes into station changes. The station list is loaded once from the database and
 * cached. Each fix picks the nearest station within 300 m, and only a change of station records a
 * history entry and emits a TripState. Subscribers get states through states(). reset forgets the
 * current station so that the next fix records it again.
 */
package trip

import android.location.Location
import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import fc.metresTo
import history.TripHistory
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import k9.Stop

/** Follows a metro trip: the station the fixes are at (the nearest within 300 m), kept in the history. */
class TripManager(private val store: TripHistory, private val carrierName: String) {
    private val states = PublishSubject.create<TripState>()
    private var stations: List<Stop>? = null
    private var current: Stop? = null

    fun setLocation(location: Location) {
        // The first fix loads and caches the stations on the calling thread. Later fixes reuse the
        // cached list.
        val all = stations ?: AppDatabase.getDatabase(RedApplication.getAppContext()).stopDao.getStations().also { stations = it }
        // With the nearest station 250 m away it is used. At 350 m, or with no stations at all,
        // the fix is ignored.
        val nearest = all.minByOrNull { location.metresTo(it) }?.takeIf { location.metresTo(it) <= 300 } ?: return
        // Repeated fixes at the same station produce no history entry and no emission.
        if (nearest.code == current?.code) return
        current = nearest
        store.add(TripHistory.Entry(nearest.code, nearest.name, carrierName, location.time))
        // A PublishSubject has no replay, so subscribers see only the changes that come after they
        // subscribe.
        states.onNext(TripState(nearest))
    }

    fun states(): Observable<TripState> = states

    fun reset() {
        // The cached station list is kept. Only the current station is forgotten.
        current = null
    }

    class TripState(private val stop: Stop) {
        fun station() = stop
    }
}
