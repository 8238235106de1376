/*
 * A Room row for one timetable variant, keyed by code, direction, variant, day type and shape id
 * together. Two rows that differ only in shapeId are therefore both kept. hours and dayType return
 * the stored schedule and dayType.
 */
package k9

import androidx.room.Entity
import androidx.room.Ignore

/**
 * One timetable variant of a service in one direction: dayType L (Monday to Friday), S (Saturday)
 * or D (Sunday), schedule "HH:MM:SS-HH:MM:SS", direction I/R, sequence the stop codes in order and
 * resourceId the bus type (c8.BusResources).
 */
@Entity(tableName = "route", primaryKeys = ["code", "direction", "variant", "dayType", "shapeId"])
class Route(
    val code: String,
    val mode: Int,
    val direction: String,
    val variant: String,
    val dayType: String,
    val shapeId: String,
    val schedule: String,
    val color: String,
    val destination: String,
    val sequence: List<String>,
    val resourceId: Int
) {
    fun hours() = schedule

    /** The service the line belongs to (its code); read by the stop screens. */
    val routeId: String
        get() = code

    @Ignore
    fun dayType() = dayType
}
