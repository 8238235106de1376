/*
 * Turns a flat list of header and route items into two row types. Headers inflate
 * item_route_header and show their title. Routes use a platform checked row showing the route's
 * schedule. The caller orders the list, so each header sits above its own routes. Taps on routes
 * go to the Listener, and headers take no taps.
 */
package a8

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import c8.BusRoute
import com.calsara.wiu.R

/** Day-type headers, each followed by its routes (their hours); a tapped route is reported. */
class RoutePickerAdapter(private val items: List<Item>, private val listener: Listener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class Item

    class HeaderItem(val title: String) : Item()

    class RouteItem(val route: BusRoute, val selected: Boolean) : Item()

    interface Listener {
        fun onRouteSelected(data: BusRoute)
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The view type picks the layout in onCreateViewHolder, so a header row is never bound as a
     * route, nor a route row as a header.
     */
    override fun getItemViewType(position: Int) = if (items[position] is HeaderItem) HEADER else ROUTE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = Holder(
        LayoutInflater.from(parent.context).inflate(
            if (viewType == HEADER) R.layout.item_route_header else android.R.layout.simple_list_item_checked, parent, false
        )
    )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is HeaderItem -> holder.itemView.findViewById<TextView>(R.id.title).text = item.title
            is RouteItem -> (holder.itemView as CheckedTextView).apply {
                text = item.route.schedule
                isChecked = item.selected
                setOnClickListener { listener.onRouteSelected(item.route) }
            }
        }
    }

    override fun getItemCount() = items.size

    private companion object {
        const val HEADER = 0
        const val ROUTE = 1
    }
}
