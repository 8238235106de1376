/*
 * An ItemAdapter fixed to SearchItem rows, adding nothing else.
 */
package adapters

import android.content.Context
import suggestions.SearchItem

class SearchAdapter(context: Context, listener: ItemListener<SearchItem>, selectable: Boolean) :
    ItemAdapter<SearchItem>(context, listener, selectable)
