/*
 * Builds the event sent when a stop's details close, carrying the stop code (empty when null), and
 * passes events to RedApplication.logEvent.
 */
package wb

import android.content.Context
import com.calsara.wiu.RedApplication

/** The stop screens' analytics events, sent through the app's event log. */
object Analytics {

    class Event(val name: String, val params: Map<String, String>)

    fun createEvent(context: Context?, stopCode: String?) =
        Event("event_stop_details_closed", mapOf("Stop code" to stopCode.orEmpty()))

    fun send(event: Event) {
        RedApplication.logEvent(event.name, event.params)
    }
}
