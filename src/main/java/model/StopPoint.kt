/*
 * Holds a stop's code, editable name and display arrival; @Transient keeps the linked Stop out of
 * serialisation.
 */
package model

import k9.Stop

/** A stop on the diagram; arrival is the time to the nearest bus behind it, when there is one. */
class StopPoint(val code: String, var name: String) {
    var arrival: String? = null

    @Transient
    var stop: Stop? = null
}
