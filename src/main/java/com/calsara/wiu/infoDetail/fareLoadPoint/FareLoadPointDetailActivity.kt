/*
 * Shows the details of a fare load point passed in the launching intent: its name, entity,
 * address, and its comma separated schedule and services as bulleted lines. It also adds an action
 * bar menu whose stop item closes the screen. All fields are filled once in onCreate. A missing
 * point leaves the text views empty instead of failing.
 */
package com.calsara.wiu.infoDetail.fareLoadPoint

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.calsara.wiu.R
import k9.FareLoadPoint
import tc.BaseActivity

class FareLoadPointDetailActivity : BaseActivity() {

    override fun getScreenTitle() = "Punto BIP"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fare_load_detail)

        // A missing extra or point gives null, and each field below then falls back to null text
        // or an empty list.
        val fareLoadPoint = intent
            ?.extras?.getParcelable("FARE_LOAD_POINT") as FareLoadPoint?

        findViewById<TextView>(R.id.point_name).text = fareLoadPoint?.name

        findViewById<View>(R.id.point_entity_layout).run {
            // Only a non-null empty entity hides the row; a null entity keeps it visible with no
            // text.
            visibility = if (fareLoadPoint?.entity?.isEmpty() == true) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.point_entity).text = fareLoadPoint?.entity

        findViewById<TextView>(R.id.point_address).text = fareLoadPoint?.address

        // SCHEDULE
        if (fareLoadPoint != null && fareLoadPoint.schedule.isNullOrEmpty()) {
            findViewById<TextView>(R.id.point_schedule).text = "Sin horario definido"
        } else {
            // Each comma separated part becomes one bullet line, and only the later parts are
            // trimmed: "9-18, Sat 10-14" gives "•   9-18", a line break, then "•   Sat 10-14".
            val list = fareLoadPoint?.schedule?.split(",") ?: emptyList()

            with(findViewById<TextView>(R.id.point_schedule)) {
                // With no point the list is empty and the text is set to null.
                text = list.firstOrNull()?.let { "•   $it" }

                list.drop(1).forEach {
                    append(System.getProperty("line.separator")!!)
                    append("•   ${it.trim()}")
                }
            }
        }

        // SERVICES
        val list = fareLoadPoint?.services?.split(",") ?: emptyList()

        with(findViewById<TextView>(R.id.point_services)) {
            // Same bullet layout as the schedule, but with no fallback text when services are
            // missing or empty.
            text = list.firstOrNull()?.let { "•   $it" }

            list.drop(1).forEach {
                append(System.getProperty("line.separator")!!)
                append("•   ${it.trim()}")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_stop, menu)
        // Tints the stop icon with the white background colour.
        menu.findItem(R.id.stop).icon?.setColorFilter(ContextCompat.getColor(this, R.color.background_white), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The stop item closes this screen.
        return when (item.itemId) {
            R.id.stop -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
