/*
 * Builds a small bus marker view from a label, bus type, electric flag, mirroring and active type.
 * It inflates view_active_bus and styles it once at construction. The body image comes from
 * BusResources for the type, the label style follows whether that body is light, and mirroring
 * flips the images and shifts child margins. bitmapDrawable renders the laid-out view into a
 * bitmap at a fixed 77dp width so it can be used as a drawable.
 */
package com.calsara.wiu.drawables

import ab.Bus
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import c8.BusResources
import com.calsara.wiu.R

class ActiveBusView : LinearLayout {
    private var label: String? = null
    private var busType: Int = 0
    private var mirrored: Boolean = false
    private var isElectric: Boolean = false
    private var activeType: Int = 0

    private var bodyImage: ImageView? = null
    private var textView: BorderTextView? = null
    private var electricBadge: ImageView? = null
    private var activeIndicator: ImageView? = null
    /**
     * Recomputed on every read from busType with a second argument of 0, so nothing is cached.
     */
    private val resourceProvider: BusResources.Entry
        get() = BusResources.forType(busType, 0)

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
     */
    private fun Int.dpToPx(): Int {
        val metrics = resources.displayMetrics
        return ((this * metrics.density) + 0.5f).toInt()
    }

    /**
     * The margin is given in dp and converted with dpToPx before being applied to RelativeLayout
     * params.
     */
    private fun View?.setStartMargin(dp: Int) {
        val layoutParams = this?.layoutParams as? RelativeLayout.LayoutParams
        layoutParams?.setMarginStart(dp.dpToPx())
        this?.layoutParams = layoutParams
        this?.invalidate()
    }


    /**
     * Copies the fields from a Bus, so callers can build a marker straight from data.
     */
    constructor(context: Context, bus: Bus, mirrored: Boolean) : this(context, bus.label, bus.busType, bus.isElectric, mirrored, bus.activeType)

    constructor(context: Context, label: String?, busType: Int, isElectric: Boolean, mirrored: Boolean, activeType: Int) : super(context) {
        this.label = label
        this.busType = busType
        this.mirrored = mirrored
        this.isElectric = isElectric
        this.activeType = activeType
        initViews()
    }

    /**
     * Only the label comes from XML attributes. Mirroring and electric are off, and activeType
     * keeps its default 0, so the active indicator is hidden.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, android.R.attr.textViewStyle) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActiveBusView)
        label = typedArray.getString(R.styleable.ActiveBusView_busLabel)
        // The type attribute is read but the default type is always used
        typedArray.getInt(R.styleable.ActiveBusView_busType, 0)
        busType = 0
        mirrored = false
        isElectric = false
        typedArray.recycle()
        initViews()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_active_bus, this, true)
        bodyImage = findViewById(R.id.body)
        textView = findViewById(R.id.text)
        electricBadge = findViewById(R.id.electric_badge)
        activeIndicator = findViewById(R.id.active_indicator)
        refresh()
    }

    val bitmapDrawable: BitmapDrawable
        get() = BitmapDrawable(resources, renderToBitmap(this))

    /**
     * Measures with an exact 77dp width and unbounded height, lays out at that size and draws into
     * an ARGB_4444 bitmap; at density 3 the width is 231px. Measure and layout are called by hand
     * so this works without the view being attached.
     */
    private fun renderToBitmap(view: View): Bitmap {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(77.dpToPx(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)
        return bitmap
    }

    private fun bindState() {
        updateLabel()
        val resourceProvider = resourceProvider
        bodyImage?.setImageResource(resourceProvider.imageResource())
        // Light bodies get the un-highlighted label style and dark bodies the highlighted one.
        if (resourceProvider.isLightBody())
            textView?.unhighlight()
        else textView?.highlight()
        if (activeType == 0)
            activeIndicator?.visibility = GONE
        // Mirroring flips the body and indicator horizontally with scaleX -1 and moves the label,
        // badge and indicator to margins that match the flipped body. Neither this nor the GONE
        // states above are undone, since state is bound only once.
        if (mirrored) {
            bodyImage?.scaleX = -1f
            activeIndicator?.scaleX = -1f
            bodyImage?.setStartMargin(10)
            textView?.setStartMargin(23)
            electricBadge?.setStartMargin(60)
            activeIndicator?.setStartMargin(0)
        }
    }

    private fun refresh() {
        bindState()
    }

    private fun updateLabel() {
        val label = label
        // An empty label hides the text, while a null label keeps the view visible and sets null
        // text.
        if (label != null && label.isEmpty())
            textView?.visibility = GONE
        else {
            textView?.visibility = VISIBLE
            textView?.setText(label)
        }
        if (!isElectric)
            electricBadge?.visibility = GONE
    }

}
