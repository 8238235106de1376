/*
 * Builds one row per service from the StopInfo kept in its arguments, with the service's colour,
 * its next buses and a schedule link when a schedule exists. updateData replaces that StopInfo and
 * redraws. refresh only asks the server and passes the answer to a host implementing
 * StopInfoFragment.StopInfoListener, leaving it to the host to call back with new data. Taps on a
 * schedule link go to a host that implements ServicesListener.
 */
package v9

import ab.Bus
import ab.StopInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import c8.Service
import cb.ApiCaller
import cb.ApiClient
import fb.StopApi
import k9.Route
import k9.Stop
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import u9.StopInfoFragment

/** The services calling at the stop, each with its next buses and, when it has lines, a link to them. */
class ServicesFragment : Fragment() {

    private var servicesList: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_services, container, false)
        servicesList = view.findViewById(R.id.services_list)
        show()
        return view
    }

    fun updateData(busServices: ArrayList<Bus>, routeInfo: ArrayList<Service>, schedules: ArrayList<Route>) {
        // The arguments hold the data, so a recreated view redraws from the newest info.
        requireArguments().putParcelable(INFO, StopInfo(busServices, routeInfo, schedules))
        show()
    }

    /** Asks the server for the stop's info now; the screen gets it as onStopInfoLoaded. A failure waits for the next refresh. */
    fun refresh() {
        // Without a STOP argument there is nothing to ask for, so no call is made.
        val stop = requireArguments().getParcelable<Stop>(STOP) ?: return
        val call = ApiClient.getInstance().create(StopApi::class.java).stopInfo(stop.code)
        ApiCaller().enqueue(call, object : Callback<StopInfo> {
            override fun onResponse(call: Call<StopInfo>, response: Response<StopInfo>) {
                // A response without a body, such as an error status, is dropped, as is any answer
                // when the host is not a listener.
                response.body()?.let { (activity as? StopInfoFragment.StopInfoListener)?.onStopInfoLoaded(it) }
            }

            // Failures are ignored, so the screen keeps its current data.
            override fun onFailure(call: Call<StopInfo>, t: Throwable) {}
        })
    }

    private fun show() {
        val list = servicesList ?: return
        val info = requireArguments().getParcelable<StopInfo>(INFO) ?: return
        // All rows are rebuilt on each show, so no stale row survives an update.
        list.removeAllViews()
        info.routeInfo.forEach { service ->
            val row = layoutInflater.inflate(R.layout.item_service, list, false)
            row.findViewById<TextView>(R.id.service_name).run {
                text = service.name
                // parseColor throws on a colour it cannot read, so every service needs a valid
                // colour string.
                setBackgroundColor(Color.parseColor(service.color))
            }
            // Buses are matched by name(), one line each. Two buses for the service give two
            // lines, and none gives the placeholder.
            row.findViewById<TextView>(R.id.service_arrival).text = info.busList.filter { it.name() == service.name }
                .joinToString("\n") { "${it.time} · ${it.distance} · ${it.plate}" }
                .ifEmpty { "Sin buses en camino" }
            row.findViewById<TextView>(R.id.service_schedule).run {
                // The link is shown only when a schedule route has this service's name, so the
                // timetable screen has something to display.
                visibility = if (info.schedules.any { it.routeId == service.name }) View.VISIBLE else View.GONE
                // If the host does not implement ServicesListener, a tap does nothing.
                setOnClickListener { (activity as? ServicesListener)?.onServiceSelected(service) }
            }
            list.addView(row)
        }
    }

    interface ServicesListener {
        fun onServiceSelected(service: Service)
    }

    companion object FACTORY {
        private const val INFO = "INFO"
        private const val STOP = "STOP"

        /**
         * Bundles the buses, services and schedules into one StopInfo stored under INFO, next to
         * the stop under STOP.
         */
        fun create(busServices: ArrayList<Bus>, stop: Stop, routeInfo: ArrayList<Service>, schedules: ArrayList<Route>) =
            ServicesFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(INFO, StopInfo(busServices, routeInfo, schedules))
                    putParcelable(STOP, stop)
                }
            }
    }
}
