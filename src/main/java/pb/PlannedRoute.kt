package pb

/** A trip option from the planner: its total minutes and its legs, walking or riding a bus. */
data class PlannedRoute(val minutes: Int, val legs: List<Leg>) {

    /** A leg: mode WALK or BUS (with the service's code and colour), its ends, and its points as [lat, lon]. */
    data class Leg(
        val mode: String,
        val service: String?,
        val color: String?,
        val from: String,
        val to: String,
        val minutes: Int,
        val points: List<List<Double>>
    )

    /** "23 min". */
    fun durationText() = "$minutes min"

    /** "Caminar · 506 · Caminar". */
    fun legsText() = legs.joinToString(" · ") { if (it.mode == "BUS") it.service.orEmpty() else "Caminar" }
}
