/*
 * Resolves a destination stop to the ordered stations sharing its first service, off the main
 * thread. resolve keeps one lookup at a time and fills destination and line together when it
 * completes. stopsLeft then measures the index gap between the trip's current station and the
 * destination. cancel clears both, so stopsLeft returns -1 until the next resolve completes.
 */
package station

import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import k9.Stop
import trip.TripManager
import kotlin.math.abs

/** The metro destination: the stations of its line, and how many of them are left from a station. */
class StationResolver {
    private var destination: Stop? = null
    private var line: List<Stop> = emptyList()
    private var lookup: Disposable? = null

    /** Looks the destination's (first) line up; onResolved runs on the main thread. */
    fun resolve(stop: Stop, onResolved: () -> Unit) {
        // Disposing the earlier lookup keeps a slower, older query from overwriting the result of
        // this newer one.
        lookup?.dispose()
        lookup = Single.fromCallable {
            // The order getStations returns is the order stopsLeft counts along, so that order
            // must follow the line.
            AppDatabase.getDatabase(RedApplication.getAppContext()).stopDao.getStations()
                .filter { it.services.contains(stop.services.firstOrNull()) }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { stations ->
            destination = stop
            // destination and line change together only here, so destinationName keeps the earlier
            // stop until the lookup finishes.
            line = stations
            onResolved()
        }
    }

    fun destinationName(): String? = destination?.name

    /** Stations between the state's and the destination on the line; -1 while either is unknown. */
    fun stopsLeft(state: TripManager.TripState): Int {
        // Stations are matched by code. A station that is not on the resolved line gives -1.
        val here = line.indexOfFirst { it.code == state.station().code }
        val there = line.indexOfFirst { it.code == destination?.code }
        // abs makes the direction irrelevant: the station at index 6 and the destination at index
        // 2 give 4, and so do 2 and 6.
        return if (here < 0 || there < 0) -1 else abs(there - here)
    }

    /** Drops the lookup under way and the destination. */
    fun cancel() {
        // After dispose the subscriber never runs, so a lookup still under way cannot restore the
        // cleared fields.
        lookup?.dispose()
        destination = null
        line = emptyList()
    }
}
