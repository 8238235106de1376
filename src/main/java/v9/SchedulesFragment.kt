/*
 * Shows one service's timetable from the schedules stored in its arguments. show reads the stop
 * and the StopInfo back, picks the service name, and hands the matching routes to
 * ScheduleTextUpdater. Setting service redraws at once when the view exists; otherwise
 * onCreateView draws later with whatever service is set by then.
 */
package v9

import ab.StopInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import c8.Service
import com.calsara.wiu.R
import com.calsara.wiu.infoDetail.bus.ScheduleTextUpdater
import k9.Route
import k9.Stop

/** The timetable of one service at the stop: the selected one, else the first with lines. */
class SchedulesFragment : Fragment() {

    private var serviceText: TextView? = null
    private var scheduleText: TextView? = null

    /**
     * Set from outside, for example when a service row is tapped. Before the view exists, show
     * returns early.
     */
    var service: Service? = null
        set(value) {
            field = value
            show()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_schedules, container, false)
        serviceText = view.findViewById(R.id.schedule_service)
        scheduleText = view.findViewById(R.id.schedule_text)
        show()
        return view
    }

    private fun show() {
        // Nothing is drawn until onCreateView has found the text views.
        val scheduleText = scheduleText ?: return
        // Without the STOP argument the fragment shows nothing.
        val stop = requireArguments().getParcelable<Stop>(STOP) ?: return
        val schedules = requireArguments().getParcelable<StopInfo>(INFO)?.schedules.orEmpty()
        // Without a chosen service it falls back to the first of the stop's services that has a
        // schedule. Services [A, B] with only B scheduled give B.
        val name = service?.name ?: stop.services.firstOrNull { code -> schedules.any { it.routeId == code } }
        serviceText?.text = name
        // Only the routes whose routeId equals the chosen name are passed on.
        ScheduleTextUpdater(scheduleText)(schedules.filter { it.routeId == name })
    }

    companion object FACTORY {
        private const val INFO = "INFO"
        private const val STOP = "STOP"

        fun create(stop: Stop, schedules: ArrayList<Route>) = SchedulesFragment().apply {
            arguments = Bundle().apply {
                // Only schedules are given, by name, so the other StopInfo fields take their
                // defaults.
                putParcelable(INFO, StopInfo(schedules = schedules))
                putParcelable(STOP, stop)
            }
        }
    }
}
