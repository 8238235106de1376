/*
 * Adapts a list of GroupedSegment rows for a list view. select() replaces the rows and finds the
 * row of the chosen stop; getView then draws each row, hands the stop part to StopAdapter and adds
 * one IncomingBusView per bus group. Taps on a group go to onSegmentSelected, and taps on a row's
 * stop go to onStopSelected, both through the one listener.
 */
package widgets

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import c8.Service
import com.calsara.wiu.R
import com.calsara.wiu.drawables.IncomingBusView
import k9.Stop
import model.SinopticBus
import segments.BusGroup
import segments.GroupedSegment

/**
 * The rows of the service diagram: a stop on the line in the service's colour, with the groups of
 * buses that left it drawn down the row at their position towards the next stop.
 */
class SegmentAdapter(context: Context, private val service: Service, private val listener: Listener) : BaseAdapter() {

    /**
     * Extends StopAdapter.Listener, so a single object receives stop, group and bus taps.
     */
    interface Listener : StopAdapter.Listener {
        fun onSegmentSelected(item: BusGroup)

        fun onBusSelected(bus: SinopticBus)
    }

    private val inflater = LayoutInflater.from(context)
    private val stopAdapter = StopAdapter(listener)
    private var segments: List<GroupedSegment> = listOf()
    /**
     * Stays -1 when no row's stop code matches, and then no row is bolded.
     */
    private var selected = -1

    /** Shows the rows and marks the stop's; returns that row's index when zoom is asked, else -1. */
    fun select(segments: List<GroupedSegment>, zoom: Boolean, stop: Stop?): Int {
        this.segments = segments
        // A null stop matches no row, so selected becomes -1.
        selected = segments.indexOfFirst { stop != null && it.stopInfo.code == stop.code }
        notifyDataSetChanged()
        // Without zoom the caller gets -1, even when a row is selected.
        return if (zoom) selected else -1
    }

    override fun getCount() = segments.size

    override fun getItem(position: Int) = segments[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: inflater.inflate(R.layout.item_sinoptic_segment, parent, false)
        val segment = segments[position]
        row.findViewById<View>(R.id.line).setBackgroundColor(Color.parseColor(service.color))
        stopAdapter.bind(row, segment.stopInfo, position == selected)
        val container = row.findViewById<FrameLayout>(R.id.bus_container)
        // A recycled row still holds the bus views of its previous segment, so they are removed
        // before this segment's views are added.
        container.removeAllViews()
        for (group in segment.groups) {
            val bus = inflater.inflate(R.layout.item_sinoptic_bus, container, false) as IncomingBusView
            val params = bus.layoutParams as FrameLayout.LayoutParams
            // distance is clamped to 0..1 and scales the height left in the row. For example, a
            // 200 px row, a 40 px bus view and distance 0.5 give a top margin of (200 - 40) * 0.5
            // = 80 px.
            params.topMargin = (group.distance.coerceIn(0.0, 1.0) * (row.layoutParams.height - params.height)).toInt()
            // The bus view shows the events of all buses in the group added together.
            bus.setEvents(group.buses.sumOf { it.events })
            bus.setOnClickListener { listener.onSegmentSelected(group) }
            container.addView(bus, params)
        }
        return row
    }
}
