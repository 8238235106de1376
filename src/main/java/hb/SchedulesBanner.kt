/*
 * Adds the timetable banner to the screen's root as soon as it is built. A tap hides the banner,
 * and nothing in this class shows it again.
 */
package hb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.calsara.wiu.R

/** A banner at the bottom of the screen telling that the stop has timetables; a tap hides it. */
class SchedulesBanner(activity: AppCompatActivity, inflater: LayoutInflater, root: ViewGroup) {

    init {
        val view = inflater.inflate(R.layout.view_schedules_banner, root, false)
        root.addView(view)
        view.findViewById<View>(R.id.schedules_banner).setOnClickListener { it.visibility = View.GONE }
    }
}
