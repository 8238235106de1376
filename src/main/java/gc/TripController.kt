/*
 * Collects the location updates of one bus trip while it runs. start clears the history and opens
 * recording, addLocation appends each update and reports the newest index with the whole list, and
 * stop closes recording.
 */
package gc

import ab.Bus

/** Keeps the location history of one bus trip and hands it to the listener at every new fix. */
class TripController(bus: Bus?, private val listener: Listener) {
    private val history = ArrayList<LocationUpdate>()
    private var running = false

    fun start() {
        history.clear()
        running = true
    }

    fun addLocation(update: LocationUpdate) {
        if (!running) return
        history.add(update)
        listener.onBusDataUpdated(history.size - 1, history)
    }

    fun stop() {
        running = false
    }

    interface Listener {
        fun onBusDataUpdated(currentPosition: Int, data: List<LocationUpdate>)
    }
}
