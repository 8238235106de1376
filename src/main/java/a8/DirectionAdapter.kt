/*
 * Lists the routes of a service as checkable rows, each reading the direction_to string, a space
 * and the route's destination. Which row is checked comes only from each Item. A tap just hands
 * the route to the Listener, so a new selection shows only with a new adapter.
 */
package a8

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import c8.BusRoute
import com.calsara.wiu.R

/** The directions of a service, one row each ("Hacia <destination>"), the current one checked. */
class DirectionAdapter(private val items: List<Item>, private val listener: Listener) :
    RecyclerView.Adapter<DirectionAdapter.Holder>() {

    data class Item(val route: BusRoute, val selected: Boolean)

    interface Listener {
        fun onRouteSelected(data: BusRoute)
    }

    class Holder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)

    /**
     * The platform's simple_list_item_checked layout has a CheckedTextView as its root, which the
     * cast needs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_checked, parent, false) as CheckedTextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.row.text = "${holder.row.context.getString(R.string.direction_to)} ${item.route.destination}"
        holder.row.isChecked = item.selected
        holder.row.setOnClickListener { listener.onRouteSelected(item.route) }
    }

    override fun getItemCount() = items.size
}
