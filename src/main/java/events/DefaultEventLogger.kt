/*
 * Logs events to logcat at debug level, appending params when present.
 */
package events

import android.util.Log

class DefaultEventLogger : EventLogger {
    override fun logEvent(name: String, params: Map<String, String>?) {
        Log.d("Event", if (params == null) name else "$name $params")
    }
}
