/*
 * Pairs a stop with its (bus, position) pairs, held in a private mutable copy that add appends to.
 */
package segments

import model.SinopticBus
import model.StopPoint

/** A stop's row: the buses on it, each with its position along the row (0 to 1). */
class Segment(val stopInfo: StopPoint, items: List<Pair<SinopticBus, Double>>) {
    val items = items.toMutableList()

    fun add(item: Pair<SinopticBus, Double>) {
        items.add(item)
    }
}
