/*
 * Collects buses from (bus, distance) pairs and averages the distances as they arrive.
 */
package segments

import model.SinopticBus

/** Buses drawn as one icon, at the mean of their positions. */
class BusGroup {
    var buses: MutableList<SinopticBus> = mutableListOf()
    var distance: Double = 0.0

    fun add(item: Pair<SinopticBus, Double>) {
        buses.add(item.first)
        // Running mean: adding 4 and then 10 gives 4, then 4 + (10 − 4) / 2 = 7.
        distance += (item.second - distance) / buses.size
    }
}
