/*
 * Pairs a stop with its bus groups, held in its own copy that add extends.
 */
package segments

import model.StopPoint

/** A stop's row with its buses in groups. */
class GroupedSegment(val stopInfo: StopPoint, groups: List<BusGroup>) {
    val groups = groups.toMutableList()

    fun add(group: BusGroup) {
        groups.add(group)
    }
}
