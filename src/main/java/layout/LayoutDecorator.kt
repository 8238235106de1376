/*
 * Inflates the refresh control straight into root. Passing a root with no attach flag makes
 * inflate attach the view itself.
 */
package layout

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.calsara.wiu.R

/** Adds the refresh control (refresh_layout, its image and progress bar) over a screen's layout. */
class LayoutDecorator(activity: Activity, inflater: LayoutInflater, root: ViewGroup) {
    init {
        inflater.inflate(R.layout.view_refresh_control, root)
    }
}
