/*
 * A ListView adapter over its own copy of the items, one simple_list_item_1 row each showing the
 * title; subclasses only fix the item type.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import items.ListItem

/**
 * A list of titled rows. A tap reports the row's item: as selected when the adapter is selectable,
 * else as clicked.
 */
open class ItemAdapter<T : ListItem>(
    private val context: Context,
    private val listener: ItemListener<T>,
    private val selectable: Boolean
) : BaseAdapter() {

    private val items = ArrayList<T>()

    /**
     * Copies the list, so later changes to the caller's list show only after another setItems.
     */
    fun setItems(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): T = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The platform simple_list_item_1 row is a lone TextView, which the cast below needs.
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
        val item = items[position]
        (view as TextView).text = item.title
        view.setOnClickListener {
            // The selected flag is always true: taps never report a deselection.
            if (selectable) listener.onItemSelected(item, true) else listener.onItemClick(item)
        }
        return view
    }

    interface ItemListener<T> {
        fun onItemSelected(item: T, selected: Boolean)

        fun onItemClick(item: T)
    }
}
