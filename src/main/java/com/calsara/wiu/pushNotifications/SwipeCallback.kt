/*
 * ItemTouchHelper callback that forwards each swipe with the row's adapter position. onMove
 * returns false, so drags never reorder rows.
 */
package com.calsara.wiu.pushNotifications

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Passes a swiped row, with its position, to the listener. Rows cannot be moved. */
class SwipeCallback(dragDirs: Int, swipeDirs: Int, private val listener: SwipeListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface SwipeListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is NO_POSITION (-1) if the row left the adapter before the swipe ended.
        // The listener receives that value as it is.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }
}
