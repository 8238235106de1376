/*
 * Keeps the alert list in the fragment's arguments, which both the factory and updateData write
 * to. Every display goes through show, which reads that list back. Keeping one source means a
 * recreated view shows the latest alerts without extra state.
 */
package u9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import k9.Stop

/** The stop's alerts, a line each. */
class AlertsFragment : Fragment() {

    private var alertsText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_alerts, container, false)
        alertsText = view.findViewById(R.id.alerts_text)
        // At this point the view exists, so alerts stored before it was created still appear.
        show()
        return view
    }

    fun updateData(alerts: ArrayList<String>) {
        // Storing the list in the arguments lets it survive recreation. Called before
        // onCreateView, show just skips the text.
        requireArguments().putStringArrayList(ALERTS, alerts)
        show()
    }

    private fun show() {
        val alerts = requireArguments().getStringArrayList(ALERTS).orEmpty()
        // An empty or missing list shows the placeholder text instead of a blank view.
        alertsText?.text = if (alerts.isEmpty()) "No hay alertas" else alerts.joinToString("\n")
    }

    /**
     * Being named FACTORY, Java callers reach it as AlertsFragment.FACTORY.create.
     */
    companion object FACTORY {
        private const val ALERTS = "ALERTS"

        fun create(stopAlerts: ArrayList<String>, stop: Stop) = AlertsFragment().apply {
            arguments = Bundle().apply { putStringArrayList(ALERTS, stopAlerts) }
        }
    }
}
