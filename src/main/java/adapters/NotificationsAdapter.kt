/*
 * Binds push notifications to inbox rows and lets the owner remove rows and put them back, as in
 * swipe-to-delete with undo. Each row's click listener is set once per holder and reads the
 * holder's current position, so it stays right as rows move. release drops the listener, after
 * which clicks do nothing.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calsara.wiu.R
import com.calsara.wiu.pushNotifications.NotificationDateFormatter
import com.calsara.wiu.pushNotifications.PushNotification

/** The inbox rows: icon, title, subtitle, date and a mark while unread. A click hands on the row and its position. */
class NotificationsAdapter(
    items: MutableList<PushNotification>,
    listener: OnNotificationClickListener
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    interface OnNotificationClickListener {
        fun onNotificationClick(notification: PushNotification, position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.notification_icon)
        val title: TextView = view.findViewById(R.id.notification_title)
        val subtitle: TextView = view.findViewById(R.id.notification_subtitle)
        val date: TextView = view.findViewById(R.id.notification_send_date)
        val unreadIndicator: View = view.findViewById(R.id.unread_indicator)
    }

    /**
     * Holds the constructor's list itself, so removeAt and restoreItem also change that list;
     * after setItems it holds a copy.
     */
    private var list = items
    private var listener: OnNotificationClickListener? = listener
    private val formatter = NotificationDateFormatter()

    /** Shows a copy of the items: callers pass back the list that getItems returned. */
    fun setItems(items: List<PushNotification>) {
        list = items.toMutableList()
        notifyDataSetChanged()
    }

    fun getItems(): MutableList<PushNotification> = list

    /**
     * notifyItemRemoved animates only that row; a position outside 0 until size throws.
     */
    fun removeAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The reverse of removeAt: removeAt(2) followed by restoreItem(item, 2) puts the row back
     * where it was. position may run from 0 to size.
     */
    fun restoreItem(item: PushNotification, position: Int) {
        list.add(position, item)
        notifyItemInserted(position)
    }

    fun release() {
        listener = null
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))
        holder.itemView.setOnClickListener {
            // adapterPosition is NO_POSITION while the row is being removed, and such a click is
            // dropped.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener?.onNotificationClick(list[position], position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = list[position]
        holder.icon.setImageResource(notification.iconResId)
        holder.title.text = notification.title
        holder.subtitle.text = notification.subtitle
        holder.date.text = formatter.format(notification.date)
        // INVISIBLE keeps the mark's space, so read and unread rows line up.
        holder.unreadIndicator.visibility = if (notification.isRead) View.INVISIBLE else View.VISIBLE
    }
}
