/*
 * A report group received as JSON and passed on through Parcels; the count and list functions just
 * return the fields.
 */
package ab

/**
 * The reports of one kind on one stop or bus: count confirmations and otherCount denials, with
 * their latest entries; resolved once it has more denials than confirmations.
 */
class EventGroup(
    val id: String = "",
    val name: String = "",
    val count: Int = 0,
    val otherCount: Int = 0,
    val reports: ArrayList<Report> = ArrayList(),
    val otherReports: ArrayList<Report> = ArrayList(),
    val resolved: Boolean = false
) : JsonParcelable() {

    fun count() = count

    fun otherCount() = otherCount

    fun reports() = reports

    fun otherReports() = otherReports

    /**
     * Returns the flag as received; it is not worked out here from count and otherCount.
     */
    fun isResolved() = resolved

    companion object {
        @JvmField
        val CREATOR = jsonCreator<EventGroup>()
    }
}
