/*
 * Shows one row per unresolved report group, each with a shaded icon, the group's name, its
 * confirmation and denial counts and two vote buttons. The constructor and setReports both drop
 * resolved groups, so a position always indexes the filtered list. Votes and row taps are not
 * handled here: they go to the ReportActionListener and EventLauncher the owner passes in. New
 * counts appear only when the owner calls setReports.
 */
package a8

import ab.Bus
import ab.EventGroup
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calsara.wiu.R
import com.calsara.wiu.drawables.ReportConfirmationButtonView
import com.calsara.wiu.drawables.ReportValidationsButtonView
import com.calsara.wiu.drawables.ReportView
import jb.EventHub

/**
 * The unresolved report groups of a bus or stop, with their confirmations and denials. Only the
 * user's own bus (or a stop) can be voted on; otherwise the vote buttons are locked.
 */
class BusReportsAdapter(
    events: ArrayList<EventGroup>?,
    bus: Bus?,
    private val listener: ReportActionListener,
    private val launcher: EventLauncher,
    private val isUserBus: Boolean
) : RecyclerView.Adapter<BusReportsAdapter.ViewHolder>() {

    /** The groups as last seen anywhere in the app (EventHub), the resolved ones left out. */
    private var reports: List<EventGroup> = EventHub.getInstance().latest(events.orEmpty()).filter { !it.isResolved() }

    /**
     * Takes the list as given, without the EventHub lookup the constructor does, and redraws every
     * row.
     */
    fun setReports(list: ArrayList<EventGroup>) {
        reports = list.filter { !it.isResolved() }
        notifyDataSetChanged()
    }

    override fun getItemCount() = reports.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_report, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = reports[position]
        // Zero votes is handled apart below, since 0f / 0 would give NaN.
        val votes = event.count() + event.otherCount()
        // The shade is the denial share in percent: 3 confirmations and 1 denial give 100 * 1 / 4
        // = 25.
        holder.icon.setShadowLevel(if (votes == 0) 0f else 100f * event.otherCount() / votes)
        holder.name.text = event.name
        holder.confirmations.setTextValue(event.count())
        holder.denials.setTextValue(event.otherCount())
        // isUserBus is fixed for the whole adapter, so every row takes the same branch and a
        // recycled row never needs its buttons unlocked.
        if (isUserBus) {
            holder.confirm.setOnClickListener { listener.onAddReport(event) }
            holder.deny.setOnClickListener { listener.onRemoveReport(event) }
        } else {
            holder.confirm.setLayoutLocked(true)
            holder.deny.setLayoutLocked(true)
        }
        // Tapping the row itself opens the group whether or not voting is allowed.
        holder.itemView.setOnClickListener { launcher.launch(event) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ReportView = view.findViewById(R.id.report_icon)
        val name: TextView = view.findViewById(R.id.report_name)
        val confirmations: ReportValidationsButtonView = view.findViewById(R.id.report_confirmations)
        val denials: ReportValidationsButtonView = view.findViewById(R.id.report_denials)
        val confirm: ReportConfirmationButtonView = view.findViewById(R.id.report_confirm)
        val deny: ReportConfirmationButtonView = view.findViewById(R.id.report_deny)
    }

    interface ReportActionListener {
        fun onAddReport(event: EventGroup)
        fun onRemoveReport(event: EventGroup)
    }

    fun interface EventLauncher {
        fun launch(event: EventGroup)
    }
}
