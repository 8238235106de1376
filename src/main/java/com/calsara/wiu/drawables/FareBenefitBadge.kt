/*
 * Shows a fare benefit badge in one of three states: a progress bar toward a monthly goal, an
 * active free-travel state, or a finished state. The starting mode and percentage come from XML
 * attributes, and updateViews turns them into the bar width, the tint colors and the two text
 * lines. setData later overwrites mode and percentage from a BenefitInfo status string and
 * redraws, or hides the metadata view when given null. Once scheduleMetadataFade is called, it
 * slides and fades that metadata view out after a fixed delay.
 */
package com.calsara.wiu.drawables

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.calsara.wiu.R
import model.BenefitInfo
import common.DimensionUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class FareBenefitBadge(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs, android.R.attr.textViewStyle) {

    private var qrBackground: ImageView? = null
    private var progressBar: ImageView? = null
    private var messageView: TextView? = null
    private var percentageView: TextView? = null
    private var metadataView: View? = null

    private var mode = 0 // 0: progress bar | 1: valid | 2: expired
    /**
     * Percent of the goal used; it is shown as text unchanged but clamped to 0..100 when sizing
     * the bar.
     */
    private var percentage = 0

    init {
        context.obtainStyledAttributes(attrs, R.styleable.FareBenefitBadge).run {
            // Only attributes actually set in XML are visited, so unset ones keep their defaults
            // of 0.
            for (i in 0 until indexCount) {
                when (val attr = getIndex(i)) {
                    R.styleable.FareBenefitBadge_benefitPercentage -> percentage = getInt(attr, 0)
                    R.styleable.FareBenefitBadge_benefitMode -> mode = getInt(attr, 0)
                }
            }
            recycle()
        }
        initViews()
    }

    fun scheduleMetadataFade() {
        // Runs on the view's own message queue after 5000 ms; each call queues one more fade.
        postDelayed({ fadeOutMetadata() }, 5000)
    }

    private fun fadeOutMetadata() {
        // Animates over 500 ms to fully transparent while shifting right by 70 dp; visibility is
        // not changed, so the view stays laid out but invisible.
        metadataView
            ?.animate()
            ?.setDuration(500)
            ?.alpha(0f)
            ?.translationX(DimensionUtils.dpToPx(70f, context))
    }

    /**
     * The inflated layout must contain qr_background and progress_bar, because updateViews
     * dereferences both with !!.
     */
    private fun initViews() {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.view_fare_benefit, this, true)

        progressBar = findViewById(R.id.progress_bar)
        qrBackground = findViewById(R.id.qr_background)
        messageView = findViewById(R.id.message)
        percentageView = findViewById(R.id.percentage_message)
        metadataView = findViewById(R.id.metadata)
        updateViews()
    }

    private fun updateViews() {
        // Full bar width of 136 dp converted to pixels; at density 2.0 this is 272 px.
        val pxMaxWidth = (136 * resources.displayMetrics.density)

        when (mode) {
            0 -> {
                // Clamps to 0..100; for example, percentage 50 at density 2.0 gives 50 * 272 / 100
                // = 136 px, while 140 is treated as 100 for a full 272 px bar.
                val normalizedPercentage = max(min(percentage, 100), 0)
                progressBar?.layoutParams?.width = (normalizedPercentage * pxMaxWidth / 100.0).roundToInt()
                progressBar?.requestLayout()

                // background tint
                ImageViewCompat.setImageTintList(
                    qrBackground!!,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.transantiago_primary))
                )

                // progress bar tint
                ImageViewCompat.setImageTintList(
                    progressBar!!,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.transantiago_primary))
                )

                messageView?.text = "Meta mensual"
                percentageView?.text = "$percentage%"
            }
            // Active state: a full-width bar with both images tinted in the active color.
            1 -> {
                progressBar?.layoutParams?.width = pxMaxWidth.roundToInt()
                progressBar?.requestLayout()

                // background tint
                ImageViewCompat.setImageTintList(
                    qrBackground!!,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.active))
                )

                // progress bar tint
                ImageViewCompat.setImageTintList(
                    progressBar!!,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.active))
                )

                messageView?.text = "Estas viajando"
                percentageView?.text = "GRATIS"
            }
            else -> {
                // Any mode other than 0 or 1 is the finished state: a full-width bar tinted
                // inactive over a primary-colored background, with the percentage text cleared.
                progressBar?.layoutParams?.width = pxMaxWidth.roundToInt()
                progressBar?.requestLayout()

                // background tint
                ImageViewCompat.setImageTintList(
                    qrBackground!!,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.transantiago_primary))
                )

                // progress bar tint
                ImageViewCompat.setImageTintList(
                    progressBar!!,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.inactive))
                )

                messageView?.text = "Finalizado"
                percentageView?.text = ""
            }
        }
    }

    /**
     * A non-null info always makes the metadata visible again before redrawing.
     */
    fun setData(info: BenefitInfo?) {
        info?.let {
            metadataView?.visibility = View.VISIBLE

            // Only the exact strings "Vigente" and "No Vigente" are matched; any other status,
            // including different casing, is treated as finished.
            when (it.status()) {
                "Vigente" -> {
                    mode = 1
                    percentage = 100
                    updateViews()
                }
                "No Vigente" -> {
                    mode = 0
                    // Multiplying by 1.0 forces floating-point division, so used 3 of total 12
                    // gives 25.0, which rounds to 25. When used and total are both 0 the result is
                    // NaN, which is mapped to 0 because roundToInt throws on NaN.
                    val calcPercentage = it.used() / (1.0 * it.total()) * 100
                    percentage = if (calcPercentage.isNaN()) 0 else calcPercentage.roundToInt()
                    updateViews()
                }
                else -> {
                    mode = 2
                    percentage = 100
                    updateViews()
                }
            }
        } ?: run {
            // With null info only the metadata view is hidden; mode, percentage and the bar keep
            // their previous values.
            metadataView?.visibility = View.GONE
        }
    }
}
