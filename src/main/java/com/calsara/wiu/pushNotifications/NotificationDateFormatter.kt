/*
 * Reformats stored date strings for display. A null date gives an empty string, and an unparseable
 * string comes back unchanged.
 */
package com.calsara.wiu.pushNotifications

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Shows a stored receive time (yyyy-MM-dd'T'HH:mm:ssZ) as dd/MM/yyyy HH:mm in the default zone. */
class NotificationDateFormatter {

    fun format(date: String?): String {
        if (date == null) return ""
        return try {
            // The Z pattern expects a numeric offset such as +0000 or -0300.
            val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).parse(date)
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(parsed!!)
        } catch (e: ParseException) {
            date
        }
    }
}
