/*
 * Keeps the stations in insertion order. entries hands out a snapshot, while add and clear change
 * only the internal list.
 */
package history

/** The metro stations a trip has passed, in order. */
class TripHistory {
    private val stations = ArrayList<Entry>()

    /** A copy, so that clearing the history leaves it whole. */
    fun entries(): List<Entry> = ArrayList(stations)

    fun add(entry: Entry) {
        stations.add(entry)
    }

    fun clear() = stations.clear()

    data class Entry(val code: String, val name: String, val carrier: String, val time: Long)
}
