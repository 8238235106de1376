/*
 * A bus as read from the server's JSON and carried between screens as JSON in a Parcel. label,
 * plate and the name-style functions only echo the constructor fields.
 */
package ab

/** A bus of a service: its machine, plate, direction, arrival at a stop and report groups. */
class Bus(
    val serviceName: String? = null,
    val machineId: String? = null,
    val licensePlate: String? = null,
    val eventGroups: ArrayList<EventGroup> = ArrayList(),
    var direction: String? = null,
    val busType: Int = 0,
    val isElectric: Boolean = false,
    val activeType: Int = 0,
    val distance: String? = null,
    val time: String? = null,
    val tripToken: String? = null,
    var tripCount: Int = 0
) : JsonParcelable() {

    val label: String?
        get() = serviceName

    val plate: String?
        get() = licensePlate

    /** The number of unresolved report groups. */
    val events: Int
        get() = eventGroups.count { !it.isResolved() }

    fun name() = serviceName

    fun lineCode() = licensePlate

    fun machineId() = machineId

    fun direction() = direction

    /**
     * Unlike the events property, this returns every group, resolved ones included.
     */
    fun events() = eventGroups

    companion object {
        @JvmField
        val CREATOR = jsonCreator<Bus>()
    }
}
