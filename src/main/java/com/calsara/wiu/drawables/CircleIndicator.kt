/*
 * Draws a four-slot position indicator from an inflated layout of four circle images and four
 * tappable views, marking the selected slot by hiding its circle. A tap updates the circles first
 * and then reports the index to the optional listener. setSelectedPosition called from code only
 * redraws and notifies no one. Only three slots can be tapped until showFourthView reveals the
 * fourth tappable view.
 */
package com.calsara.wiu.drawables

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.calsara.wiu.R

class CircleIndicator(
    context: Context,
    attributeSet: AttributeSet
) : LinearLayout(context, attributeSet) {

    /**
     * Receives the index, 0 to 3, of a view the user tapped; it is not called for positions set
     * from code.
     */
    interface OnPositionSelectedListener {
        fun onPositionSelected(position: Int)
    }

    private lateinit var firstCircle: ImageView
    private lateinit var secondCircle: ImageView
    private lateinit var thirdCircle: ImageView
    private lateinit var fourthCircle: ImageView
    private lateinit var firstView: View
    private lateinit var secondView: View
    private lateinit var thirdView: View
    private lateinit var fourthView: View
    /**
     * Read at tap time, so it can be assigned or replaced after construction.
     */
    var listener: OnPositionSelectedListener? = null

    init {
        initViews()
    }

    private fun initViews() {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_circle_indicator, this, true)
        firstCircle = findViewById(R.id.circle1)
        secondCircle = findViewById(R.id.circle2)
        thirdCircle = findViewById(R.id.circle3)
        fourthCircle = findViewById(R.id.circle4)
        firstView = findViewById(R.id.view1)
        secondView = findViewById(R.id.view2)
        thirdView = findViewById(R.id.view3)
        fourthView = findViewById(R.id.view4)
        // Hidden so the indicator offers three tappable positions by default; showFourthView is
        // the only code that reveals it again.
        fourthView.visibility = View.GONE

        firstView.setOnClickListener { setSelectedPosition(0); listener?.onPositionSelected(0) }
        secondView.setOnClickListener { setSelectedPosition(1); listener?.onPositionSelected(1) }
        thirdView.setOnClickListener { setSelectedPosition(2); listener?.onPositionSelected(2) }
        fourthView.setOnClickListener { setSelectedPosition(3); listener?.onPositionSelected(3) }

        // Starts on the first position; the listener is still null at this point, so nothing is
        // notified.
        setSelectedPosition(0)
    }

    fun showFourthView() {
        fourthView.visibility = View.VISIBLE
    }

    /**
     * Exactly one circle is hidden per call. Any value outside 0..2, such as 3, 7 or -1, falls to
     * the else branch and hides the fourth circle; nothing is range-checked.
     */
    fun setSelectedPosition(position: Int) {
        when (position) {
            0 -> {
                firstCircle.visibility = View.GONE
                secondCircle.visibility = View.VISIBLE
                thirdCircle.visibility = View.VISIBLE
                fourthCircle.visibility = View.VISIBLE
            }
            1 -> {
                firstCircle.visibility = View.VISIBLE
                secondCircle.visibility = View.GONE
                thirdCircle.visibility = View.VISIBLE
                fourthCircle.visibility = View.VISIBLE
            }
            2 -> {
                firstCircle.visibility = View.VISIBLE
                secondCircle.visibility = View.VISIBLE
                thirdCircle.visibility = View.GONE
                fourthCircle.visibility = View.VISIBLE
            }
            else -> {
                firstCircle.visibility = View.VISIBLE
                secondCircle.visibility = View.VISIBLE
                thirdCircle.visibility = View.VISIBLE
                fourthCircle.visibility = View.GONE
            }
        }
    }
}
