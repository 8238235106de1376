/*
 * Converts dp to px by the display density: 16 dp at density 2.0 is 32 px.
 */
package common

import android.content.Context

object DimensionUtils {
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
}
