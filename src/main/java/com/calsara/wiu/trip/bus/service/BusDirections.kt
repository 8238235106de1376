/*
 * Detects a bus trip that has left its route. The route's stops are loaded once from the schedule
 * and stop tables, then cached for later calls.
 */
package com.calsara.wiu.trip.bus.service

import ab.Bus
import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import fc.metresTo
import gc.LocationUpdate
import k9.Stop

/** Tells when the trip's fixes have left the bus's route: five in a row over 300 m from all its stops. */
class BusDirections(private val bus: Bus) {
    private var stops: List<Stop>? = null

    /** (true, 2) to end the trip off its route, else (false, 0). */
    fun evaluate(currentPosition: Int, data: List<LocationUpdate>): Pair<Boolean, Int> {
        // Fewer than five fixes so far, so no decision can be made.
        if (currentPosition < 4) return Pair(false, 0)
        // The first call that gets past the guard queries the database. Later calls reuse the
        // cached list.
        val route = stops ?: routeStops(bus).also { stops = it }
        // The window is the five fixes from currentPosition-4 to currentPosition, so
        // currentPosition must be below data.size. An empty route makes all() true, so every full
        // window counts as away.
        val away = data.subList(currentPosition - 4, currentPosition + 1).all { update ->
            route.all { update.location.metresTo(it) > 300 }
        }
        return if (away) Pair(true, 2) else Pair(false, 0)
    }

    companion object {
        /** The stops of the bus's service in its direction, in route order. */
        fun routeStops(bus: Bus): List<Stop> {
            val database = AppDatabase.getDatabase(RedApplication.getAppContext())
            val sequence = database.scheduleDao.getRoutesInDirection(bus.serviceName.orEmpty(), bus.direction.orEmpty())
                .firstOrNull()?.sequence ?: emptyList()
            val stops = database.stopDao.getByCodes(sequence).associateBy { it.code }
            // Walking the sequence keeps the route order and drops codes that have no row in the
            // stop table.
            return sequence.mapNotNull { stops[it] }
        }
    }
}
