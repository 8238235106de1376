/*
 * One vote entry of a group, parcelled as JSON like the other models.
 */
package ab

import java.util.Date

/** One entry of identical votes on an event group: when, and how many. */
class Report(val date: Date? = null, val count: Int = 0) : JsonParcelable() {

    fun date() = date

    fun count() = count

    companion object {
        @JvmField
        val CREATOR = jsonCreator<Report>()
    }
}
