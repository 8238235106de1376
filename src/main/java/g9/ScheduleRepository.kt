/*
 * Selects the route variant running now by day type and hours.
 */
package g9

import android.content.Context
import k9.Route
import java.util.Calendar

/** Picks the route variant running now: today's day type, with the time inside its hours. */
class ScheduleRepository(context: Context) {

    fun findCurrentRoute(routes: List<Route>): Route? {
        // The clock can be replaced in the companion, for example to fix the time.
        val now = clock()
        val today = when (now.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SATURDAY -> "S"
            Calendar.SUNDAY -> "D"
            else -> "L"
        }
        // Minutes since midnight: 14:30 gives 870.
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return routes.firstOrNull { it.dayType() == today && runsAt(it.hours(), minutes) }
    }

    /** hours is "HH:MM:SS-HH:MM:SS"; a start after the end spans midnight. */
    private fun runsAt(hours: String, minutes: Int): Boolean {
        val (from, to) = hours.split("-").map { time ->
            time.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        }
        // Both ends are inclusive. For "22:00:00-02:00:00", from is 1320 and to is 120, so 01:30
        // (90) matches.
        return if (from <= to) minutes in from..to else minutes >= from || minutes <= to
    }

    companion object {
        var clock: () -> Calendar = { Calendar.getInstance() }
    }
}
