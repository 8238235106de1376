/*
 * Shows one dialog at a time. Each update closes the previous dialog and builds a new one from the
 * given buses, and the tapped row's index picks the bus from that same list.
 */
package widgets

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import model.SinopticBus

/** A dialog listing the buses of a group, titled on the service's colour; a pick goes to the listener. */
class BusSelector(private val context: Context, private val color: String, private val listener: SegmentAdapter.Listener) {

    private var dialog: AlertDialog? = null

    fun update(buses: List<SinopticBus>) {
        dismiss()
        val title = TextView(context).apply {
            text = "Buses cercanos"
            textSize = 18f
            setPadding(48, 32, 48, 32)
            setTextColor(Color.WHITE)
            // color must be a string that Color.parseColor accepts, such as "#RRGGBB"; any other
            // string throws IllegalArgumentException.
            setBackgroundColor(Color.parseColor(color))
        }
        val items = buses.map { String.format("%s · %.0f m", it.lineId, it.minutesLeft) }.toTypedArray()
        dialog = AlertDialog.Builder(context)
            .setCustomTitle(title)
            .setItems(items) { _, which -> listener.onBusSelected(buses[which]) }
            .show()
    }

    fun dismiss() {
        // Clearing the reference makes a second dismiss do nothing.
        dialog?.dismiss()
        dialog = null
    }
}
