package com.calsara.wiu.search.busSearch

import a8.DirectionAdapter
import a8.RoutePickerAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c8.BusRoute
import com.calsara.wiu.R
import tc.BaseActivity

class RoutePickerActivity : BaseActivity(), DirectionAdapter.Listener  {
    private var directionView : TextView? = null
	private var directionList : RecyclerView? = null
	private var serviceNameView : TextView? = null

	private var routes : List<BusRoute> = listOf()
	private var routeList : RecyclerView? = null

	private var selectedRoute : BusRoute? = null
	private var selectedDestination: String = ""

	override fun getScreenTitle(): String {
		return "Selecciona el recorrido"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_search_route_picker)

		selectedRoute = intent.getParcelableExtra("selected") as BusRoute?
		routes = intent.getParcelableArrayListExtra("routes") ?: ArrayList()
		// The route list shows only routes whose destination equals this value. Without a selected route
		// this is "", so only routes with an empty destination are shown.
		selectedDestination = selectedRoute?.destination ?: ""

        serviceNameView = findViewById(R.id.service)
        directionView = findViewById(R.id.direction)

        serviceNameView?.text = selectedRoute?.code
        // This falls back to black when there is no selected route. parseColor throws on a
        // malformed colour string.
        serviceNameView?.setBackgroundColor(Color.parseColor(selectedRoute?.color ?: "#000000"))

		directionList = findViewById(R.id.direction_list)

		// There is one entry per distinct direction, represented by its first route. It is marked when
		// its direction equals the selected route's.
		directionList?.adapter = DirectionAdapter(
			routes.groupBy { it.direction }
				.values
				.map { directionRoutes ->
					val route = directionRoutes.first()
					DirectionAdapter.Item(
						route,
						route.direction == selectedRoute?.direction
					)
				},
			this
		)

		directionList?.layoutManager = LinearLayoutManager(this)
		// The list stays hidden until the change_orientation_button toggles it.
		directionList?.visibility = View.GONE

		findViewById<ImageView>(R.id.change_orientation_button)?.setOnClickListener {
			toggleDirectionList(it)
		}

		routeList = findViewById(R.id.route_list)
		routeList?.layoutManager = LinearLayoutManager(this)
		refreshRouteList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up returns RESULT_CANCELED, so the caller keeps its current route.
            setResult(RESULT_CANCELED, Intent())
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

	private fun toggleDirectionList(view : View) {
		directionList?.visibility = if (directionList?.visibility == View.GONE) View.VISIBLE else View.GONE
	}

	private fun refreshRouteList() {
		val items = buildRouteItems()

		directionView?.text = "${getString(R.string.direction_to)} $selectedDestination"

		routeList?.adapter = RoutePickerAdapter(items, object : RoutePickerAdapter.Listener {
			override fun onRouteSelected(data: BusRoute) {
				val intent = Intent()
				// The caller reads this route back from the "selected" extra in onActivityResult.
				intent.putExtra("selected", data)

				setResult(RESULT_OK, intent)
				finish()
			}
		})
	}

	private fun buildRouteItems(): List<RoutePickerAdapter.Item> {
		val items: MutableList<RoutePickerAdapter.Item> = ArrayList()

		// Routes are grouped by dayType. sortedWith is stable, so codes other than "L" and "S" keep
		// first-seen order. For example, D, S, L becomes L, S, D.
		routes
			.filter { route -> route.destination == selectedDestination }
			.groupBy { it.dayType }
			.toList()
			// Weekdays first, then Saturday, then the rest
			.sortedWith(compareBy<Pair<String, List<BusRoute>>> {
				// Any code other than "L" or "S" sorts last and gets the Sunday and holidays
				// header.
				when (it.first) {
					"L" -> 0
					"S" -> 1
					else -> 2
				}
			})
			.forEach { (dayCode, dayRoutes) ->
				val header = when (dayCode) {
					"L" -> "Lunes a Viernes"
					"S" -> "Sábado"
					else -> "Domingo y festivos"
				}

				items.add(RoutePickerAdapter.HeaderItem(header))
				items.addAll(
					dayRoutes.map { route ->
						val isSelected = selectedRoute?.let {
							// A row counts as selected only when all five fields equal those of
							// the route passed in.
							route.code == it.code &&
									route.variant == it.variant &&
									route.dayType == it.dayType &&
									route.destination == it.destination &&
									route.direction == it.direction
						} ?: false

						RoutePickerAdapter.RouteItem(route, isSelected)
					}
				)
			}

		return items
	}

	/**
	 * Picking an entry switches the filter to that route's destination, hides the list and rebuilds the
	 * grouped route list.
	 */
	override fun onRouteSelected(data: BusRoute) {
		this.selectedDestination = data.destination

		directionList?.visibility = View.GONE

		refreshRouteList()
	}
}
