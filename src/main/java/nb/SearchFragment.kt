/*
 * Runs the trip search and shows its results. Tapping the button validates both fields, shows the
 * progress indicator and queries the planner asynchronously. Each answer or failure goes through
 * show, which hides the progress, sets the message text, gives the routes to the host activity and
 * rebuilds the list from that same list. Because of this, a tapped row's position is also that
 * route's index in what setRoutes received. The host activity must implement Listener.
 */
package nb

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import com.calsara.wiu.bip.indra.comms.server.GsonHelper
import com.google.gson.JsonObject
import pb.PlannedRoute
import pb.PlannerApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The planner's form: origin and destination as text, asked of the server's planner. The options
 * are listed by time and their legs; tapping one hands its index to the activity.
 */
class SearchFragment : Fragment() {
    interface Listener {
        fun selectRoute(index: Int)

        fun setRoutes(routes: List<PlannedRoute>)
    }

    /**
     * Set in onAttach and never cleared here, so it may still point at the activity after the
     * fragment detaches.
     */
    private var listener: Listener? = null
    /**
     * Remembers a destination given before the view exists; onViewCreated copies it into the
     * field.
     */
    private var address: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws when the host does not implement Listener, so the fragment only works
        // inside such an activity.
        listener = context as Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_planner_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        address?.let { view.findViewById<EditText>(R.id.destination).setText(it) }
        // The position is passed on as is, because the adapter and setRoutes use the same list in
        // the same order.
        view.findViewById<ListView>(R.id.results_list).setOnItemClickListener { _, _, position, _ ->
            listener?.selectRoute(position)
        }
        view.findViewById<View>(R.id.search_button).setOnClickListener { search(view) }
    }

    /** Fills the destination; the view may not exist yet. */
    fun setAddress(address: String) {
        this.address = address
        // With no view yet, only the stored address is updated, and it is applied later in
        // onViewCreated.
        view?.findViewById<EditText>(R.id.destination)?.setText(address)
    }

    fun clearSelection() {
        view?.findViewById<ListView>(R.id.results_list)?.clearChoices()
    }

    private fun search(view: View) {
        val origin = view.findViewById<EditText>(R.id.origin).text.toString().trim()
        val destination = view.findViewById<EditText>(R.id.destination).text.toString().trim()
        val message = view.findViewById<TextView>(R.id.message)
        // Both fields are trimmed first, so an entry of only spaces counts as missing and no
        // request is sent.
        if (origin.isEmpty() || destination.isEmpty()) {
            message.setText(R.string.router_missing)
            return
        }
        message.text = ""
        view.findViewById<View>(R.id.progress).visibility = View.VISIBLE
        val call = ApiClient.getInstance().create(PlannerApi::class.java).plan(origin, destination)
        ApiCaller().enqueue(call, object : Callback<List<PlannedRoute>> {
            override fun onResponse(call: Call<List<PlannedRoute>>, response: Response<List<PlannedRoute>>) {
                // Retrofit gives a null body for non-2xx answers, so failed responses always list
                // no routes.
                val routes = response.body().orEmpty()
                // The order matters. 404 must be checked before the generic failure, because a 404
                // is also unsuccessful. For example, a 500 gives router_error, and a 200 with an
                // empty list gives router_no_routes.
                show(routes, when {
                    response.code() == 404 -> getString(R.string.router_not_found, notFoundText(response))
                    !response.isSuccessful -> getString(R.string.router_error)
                    routes.isEmpty() -> getString(R.string.router_no_routes)
                    else -> ""
                })
            }

            override fun onFailure(call: Call<List<PlannedRoute>>, t: Throwable) {
                show(emptyList(), getString(R.string.router_error))
            }
        })
    }

    /**
     * Reads the "text" field of the JSON error body. A missing body or a missing field gives an
     * empty string in the message.
     */
    private fun notFoundText(response: Response<*>) =
        GsonHelper.gson.fromJson(response.errorBody()?.string(), JsonObject::class.java)?.get("text")?.asString.orEmpty()

    private fun show(routes: List<PlannedRoute>, text: String) {
        // The answer can arrive after the view is destroyed; the result is then dropped, and the
        // listener never hears of it.
        val view = view ?: return
        view.findViewById<View>(R.id.progress).visibility = View.GONE
        view.findViewById<TextView>(R.id.message).text = text
        listener?.setRoutes(routes)
        val list = view.findViewById<ListView>(R.id.results_list)
        // Clears the old checked row so a stale selection doesn't point into the new list.
        list.clearChoices()
        // Built on simple_list_item_2 with text1 as the field id. getView then overwrites both
        // lines, so the route's toString is never shown.
        list.adapter = object : ArrayAdapter<PlannedRoute>(view.context, android.R.layout.simple_list_item_2, android.R.id.text1, routes) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = super.getView(position, convertView, parent).apply {
                findViewById<TextView>(android.R.id.text1).text = routes[position].durationText()
                findViewById<TextView>(android.R.id.text2).text = routes[position].legsText()
            }
        }
    }
}
