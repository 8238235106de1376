/*
 * Writes a list of routes into a TextView, one line per route, and serves as the success callback
 * of the schedule lookup.
 */
package com.calsara.wiu.infoDetail.bus

import android.widget.TextView
import k9.Route

class ScheduleTextUpdater(private val view: TextView) : (List<Route>) -> Unit {
    override fun invoke(routes: List<Route>) {
        view.showSchedule(routes)
    }

    // Shows the first schedule line as the text and appends the remaining ones on new lines
    private fun TextView.showSchedule(routes: List<Route>) {
        routes.fold(mutableListOf<String>()) { acc, route ->
            val from = route.hours().split("-").first().split(":").take(2).joinToString(":")
            val to = route.hours().split("-").last().split(":").take(2).joinToString(":")

            // "L" means weekdays and "S" Saturday; any other value, unknown ones included, is
            // labelled Sundays and holidays.
            val item = when (route.dayType()) {
                "L" -> "Lunes a Viernes: de $from a $to"
                "S" -> "Sábado: de $from a $to"
                else -> "Domingo y Festivos: de $from a $to"
            }

            acc.apply { add(item) }
        }.firstOrNull()?.apply {
            text = this
        }?.run {
            // The labels are rebuilt the same way, and every one after the first is appended after
            // the platform line separator.
            val list = routes.map { route ->
                val from = route.hours().split("-").first().split(":").take(2).joinToString(":")
                val to = route.hours().split("-").last().split(":").take(2).joinToString(":")

                when (route.dayType()) {
                    "L" -> "Lunes a Viernes: de $from a $to"
                    "S" -> "Sábado: de $from a $to"
                    else -> "Domingo y Festivos: de $from a $to"
                }
            }

            list.drop(1).forEach { route ->
                val lineSeparator = System.getProperty("line.separator")
                append(lineSeparator)
                append(route.trim())
            }
        }
    }
}
