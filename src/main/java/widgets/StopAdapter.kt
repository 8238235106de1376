/*
 * Fills a diagram row's name, code and arrival texts from a StopPoint, and bolds the name when the
 * row is the selected stop.
 */
package widgets

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.calsara.wiu.R
import k9.Stop
import model.StopPoint

/** Binds the stop part of a diagram row; a tap on a stop of the route goes to the listener. */
class StopAdapter(private val listener: Listener) {

    interface Listener {
        fun onStopSelected(stop: Stop)
    }

    fun bind(row: View, point: StopPoint, selected: Boolean) {
        val name = row.findViewById<TextView>(R.id.stop_name)
        name.text = point.name
        name.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        row.findViewById<TextView>(R.id.stop_code).text = point.code
        row.findViewById<TextView>(R.id.stop_arrival).text = point.arrival
        // Every row gets a click listener, but a point with no stop does nothing when tapped.
        // Setting the listener on each bind replaces the one a recycled row still had.
        row.setOnClickListener { point.stop?.let(listener::onStopSelected) }
    }
}
