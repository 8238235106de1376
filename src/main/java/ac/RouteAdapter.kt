/*
 * Feeds a ListView the stops of one route, one two-line row each with the stop's name and code.
 * The route and a tint flag are the only state. setSelectedRoute changes both, clearSelection
 * turns the tint off, and each call refreshes every row.
 */
package ac

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import c8.BusRoute
import c8.BusService
import k9.Stop

/**
 * The stops of one route of a service (the first route until one is selected). A selected route
 * tints the rows with its colour; clearing the selection drops the tint and keeps the stops.
 */
class RouteAdapter(
    private val context: Context,
    service: BusService,
    private val listener: Listener,
    routes: ArrayList<BusRoute>
) : BaseAdapter() {

    private var route: BusRoute? = routes.firstOrNull()
    private var tinted = false

    fun setSelectedRoute(route: BusRoute) {
        this.route = route
        tinted = true
        notifyDataSetChanged()
    }

    fun clearSelection() {
        tinted = false
        notifyDataSetChanged()
    }

    /**
     * If no routes are given, route stays null and the list is empty.
     */
    override fun getCount() = route?.stops?.size ?: 0

    /**
     * Called only for positions below getCount, which is 0 while route is null, so the !! holds.
     */
    override fun getItem(position: Int): Stop = route!!.stops[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val stop = getItem(position)
        view.findViewById<TextView>(android.R.id.text1).text = stop.name
        view.findViewById<TextView>(android.R.id.text2).text = stop.code
        // An alpha of 0x40 keeps the route colour at 64/255 opacity, so "#FF0000" becomes
        // 0x40FF0000. parseColor throws on a colour string it cannot read.
        view.setBackgroundColor(if (tinted) ColorUtils.setAlphaComponent(Color.parseColor(route!!.color), 0x40) else Color.TRANSPARENT)
        view.setOnClickListener { listener.onStopSelected(stop) }
        return view
    }

    interface Listener {
        fun onStopSelected(stop: Stop)
    }
}
