/*
 * One shared instance keeps the newest EventGroup for each id. update and updateEvents overwrite
 * entries by id. latest swaps in the stored versions while keeping the list's order and any groups
 * whose ids are unknown.
 */
package jb

import ab.Bus
import ab.EventGroup

/** The latest state of each report group the app has seen, by id, shared by the report screens. */
class EventHub private constructor() {

    private val groups = HashMap<String, EventGroup>()

    fun update(bus: Bus?, reports: ArrayList<EventGroup>) {
        updateEvents(reports)
    }

    fun updateEvents(events: ArrayList<EventGroup>) {
        events.forEach { groups[it.id] = it }
    }

    /** The given groups, each replaced by the latest state held for its id. */
    fun latest(list: List<EventGroup>): ArrayList<EventGroup> = list.mapTo(ArrayList()) { groups[it.id] ?: it }

    companion object {
        private val instance = EventHub()

        @JvmStatic
        fun getInstance() = instance
    }
}
