/*
 * An ItemAdapter fixed to plain ListItem rows, adding nothing else.
 */
package adapters

import android.content.Context
import items.ListItem

class SimpleItemAdapter(context: Context, listener: ItemListener<ListItem>, selectable: Boolean) :
    ItemAdapter<ListItem>(context, listener, selectable)
