/*
 * Lists a stop's report groups from its arguments through BusReportsAdapter and acts as that
 * adapter's action listener. Confirming or denying sends a vote with ReportSender. On success the
 * fragment replaces its own list with the server's reports, shows the server's message, and passes
 * the reports to a host activity that implements StopInfoListener. updateData keeps the arguments
 * and the adapter in step, so the latest list survives recreation. Tapping a group opens
 * UserReportsDetailsActivity for it.
 */
package u9

import a8.BusReportsAdapter
import ab.EventGroup
import ab.StopInfo
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsara.wiu.R
import com.calsara.wiu.infoDetail.UserReportsDetailsActivity
import fb.ReportSender
import k9.Stop

/** The stop's unresolved report groups; the user confirms or denies them. */
class StopInfoFragment : Fragment(), BusReportsAdapter.ReportActionListener {

    private var adapter: BusReportsAdapter? = null
    private var emptyText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.detail_fragment_reports_layout, container, false)
        // The empty-state message lives in the view with id schedule.
        emptyText = view.findViewById(R.id.schedule)
        val reports = requireArguments().getParcelableArrayList<EventGroup>(REPORTS)
        // The launcher lambda opens the details screen for a tapped group, and this fragment
        // receives the add and remove actions as the listener.
        adapter = BusReportsAdapter(reports, null, this, BusReportsAdapter.EventLauncher { openEventDetails(it) }, true)
        view.findViewById<RecyclerView>(R.id.reports_recycler_view).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        showEmpty()
        return view
    }

    fun updateData(reports: ArrayList<EventGroup>) {
        // Written back to the arguments so that a recreated view starts from the newest reports,
        // not the original ones.
        requireArguments().putParcelableArrayList(REPORTS, reports)
        adapter?.setReports(reports)
        showEmpty()
    }

    private fun showEmpty() {
        emptyText?.run {
            text = "No hay reportes"
            // Shown only when the adapter reports zero items. With no adapter yet, itemCount is
            // null and the message stays hidden.
            visibility = if (adapter?.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * A confirming vote and a denying vote share one path and differ only in the confirm or deny
     * call.
     */
    override fun onAddReport(event: EventGroup) = vote(event, true)

    override fun onRemoveReport(event: EventGroup) = vote(event, false)

    private fun vote(event: EventGroup, positive: Boolean) {
        ReportSender().request(event, null, object : ReportSender.ReportCallback<ReportSender.ReportResponse> {
            override fun onStart() {}

            // Fires when the server refuses a vote as too soon. The toast is skipped if the
            // fragment has no context any more.
            override fun onCooldown(reportId: String) {
                context?.let { Toast.makeText(it, R.string.report_on_cooldown, Toast.LENGTH_SHORT).show() }
            }

            override fun onSuccess(response: ReportSender.ReportResponse) {
                // The server's list replaces the local one before the host is told, so the
                // fragment and the activity see the same reports.
                updateData(response.reports)
                context?.let { Toast.makeText(it, response.message, Toast.LENGTH_SHORT).show() }
                (activity as? StopInfoListener)?.onEventsChanged(response.reports)
            }
        }).apply {
            // The vote direction must be set before send.
            if (positive) confirm() else deny()
            send()
        }
    }

    /**
     * The details screen gets the group under EVENTS and the IS_BUS_STOP_EVENT flag set to true.
     */
    private fun openEventDetails(event: EventGroup) {
        startActivity(Intent(requireContext(), UserReportsDetailsActivity::class.java).apply {
            putExtra("EVENTS", event)
            putExtra("IS_BUS_STOP_EVENT", true)
        })
    }

    /**
     * Implemented by the host activity. ServicesFragment.refresh delivers through
     * onStopInfoLoaded, and this fragment delivers through onEventsChanged.
     */
    interface StopInfoListener {
        fun onStopInfoLoaded(stopInfo: StopInfo)
        fun onEventsChanged(newEvents: ArrayList<EventGroup>)
    }

    companion object FACTORY {
        private const val REPORTS = "REPORTS"

        /**
         * Only the reports go into the arguments.
         */
        fun create(reports: ArrayList<EventGroup>, stop: Stop) = StopInfoFragment().apply {
            arguments = Bundle().apply { putParcelableArrayList(REPORTS, reports) }
        }
    }
}
