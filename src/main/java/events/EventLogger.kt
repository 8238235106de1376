/*
 * A pluggable sink that receives named events with optional parameters.
 */
package events

/** Receives the app's analytics events besides the tracker. */
interface EventLogger {
    fun logEvent(name: String, params: Map<String, String>?)
}
