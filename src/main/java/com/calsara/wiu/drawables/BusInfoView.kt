/*
 * Shows a bus's plate, distance, time and image in one of two inflated layouts, a full one and a
 * compact one, with minimized choosing which is visible. The starting mode comes from the
 * busMinimized XML attribute. setMin switches mode later and also swaps the view's own
 * LinearLayout params. The compact form then takes a fixed width and the full form fills the
 * remaining row space.
 */
package com.calsara.wiu.drawables

import ab.Bus
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calsara.wiu.R

class BusInfoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs, android.R.attr.textViewStyle) {

    private var busImageView: IncomingBusView? = null
    private var plateView: TextView? = null
    private var distanceView: TextView? = null
    private var timeView: TextView? = null
    private var maxLayout: View? = null
    private var minLayout: View? = null
    private var minBusImageView: IncomingBusView? = null
    var minimized: Boolean = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BusInfoView)
        minimized = typedArray.getBoolean(R.styleable.BusInfoView_busMinimized, false)
        typedArray.recycle()
        initViews()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_bus_info, this, true)
        maxLayout = findViewById(R.id.max_view_layout)
        minLayout = findViewById(R.id.min_view_layout)
        plateView = findViewById(R.id.plate)
        distanceView = findViewById(R.id.distance)
        timeView = findViewById(R.id.time)
        busImageView = findViewById(R.id.bus_image)
        minBusImageView = findViewById(R.id.bus_image_min)
        // Both layouts are hidden first, then exactly one is made visible based on minimized.
        minLayout?.visibility = View.GONE
        maxLayout?.visibility = View.GONE
        if (minimized) {
            minLayout?.visibility = View.VISIBLE
            maxLayout?.visibility = View.GONE
        } else {
            minLayout?.visibility = View.GONE
            maxLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * The listener is attached only to the full layout's bus image, so taps on the compact image
     * do nothing.
     */
    fun setBusClickListener(listener: (View) -> Unit) {
        busImageView?.setOnClickListener { listener(it) }
    }

    fun setBusData(bus: Bus) {
        plateView?.text = bus.plate
        distanceView?.text = bus.distance
        timeView?.text = bus.time
        busImageView?.setEvents(bus.events)
        busImageView?.setBusResource(bus.busType)
        busImageView?.setElectric(bus.isElectric)
        minBusImageView?.setEvents(bus.events)
        minBusImageView?.setBusResource(bus.busType)
        // The compact image always has its electric mark turned off, whatever bus.isElectric says.
        minBusImageView?.setElectric(false)
    }

    /**
     * Reads the current params before replacing them, so this view must already have layout
     * params. Compact mode uses the bus_info_width dimension with weight 0. Full mode uses width 0
     * with weight 1, so a LinearLayout parent gives it the leftover width. Height and any existing
     * start and end margins carry over.
     */
    fun setMin(min: Boolean) {
        val marginStart = (layoutParams as? LinearLayout.LayoutParams)?.marginStart
        val marginEnd = (layoutParams as? LinearLayout.LayoutParams)?.marginEnd
        val minWidth = resources.getDimensionPixelSize((R.dimen.bus_info_width))
        val layoutParams: LinearLayout.LayoutParams
        minimized = min
        layoutParams = if (min) {
            val params = LinearLayout.LayoutParams(minWidth, this.layoutParams.height, 0F)
            minLayout?.visibility = View.VISIBLE
            maxLayout?.visibility = View.GONE
            params
        } else {
            val params = LinearLayout.LayoutParams(0, this.layoutParams.height, 1F)
            minLayout?.visibility = View.GONE
            maxLayout?.visibility = View.VISIBLE
            params
        }
        if (null != marginStart) layoutParams.setMarginStart(marginStart)
        if (null != marginEnd) layoutParams.setMarginEnd(marginEnd)
        this.layoutParams = layoutParams
        this.invalidate()

    }
}
