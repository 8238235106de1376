/*
 * Shows the reports of one event group in a ValidationFragment. onCreate reads the group from the
 * launching intent's extras. It wraps the group's reports as validated items and its other reports
 * as unvalidated ones, sorts them by date, and hands them to a newly added fragment together with
 * a remaining count. When the activity is recreated, it finds the existing fragment by its tag
 * instead of adding it again. EventItem is the Parcelable wrapper that carries each report and its
 * flag into the fragment.
 */
package com.calsara.wiu.infoDetail

import ab.EventGroup
import ab.Report
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.calsara.wiu.R
import tc.BaseActivity

class UserReportsDetailsActivity : BaseActivity() {

    private var events: EventGroup? = null
    private var isBusStopEvent = false
    /**
     * Set only when isBusStopEvent is false; otherwise it stays null.
     */
    private var machineId: String? = null
    private var validationFragment: ValidationFragment? = null

    override fun getScreenTitle(): String? = "Validaciones"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validations)

        intent.extras?.let { bundle ->
            events = bundle.getParcelable<EventGroup>("EVENTS")
            isBusStopEvent = bundle.getBoolean("IS_BUS_STOP_EVENT", false)
            if (!isBusStopEvent) {
                machineId = bundle.getString("MACHINE_ID")
            }
        }

        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, so adding it here would stack a second copy under the same tag.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // A null otherReports adds nothing. A null events or reports() makes the whole list
            // null, which orEmpty below turns into an empty list.
            val validateUserList = events?.reports()?.map { EventItem(it, true) }?.plus(events?.otherReports()?.map { EventItem(it, false) }.orEmpty())
                ?.sortedWith(DateComparator())?.toList()
            // Null counts, or a null group, count as 0.
            val totalReports = (events?.count() ?: 0) + (events?.otherCount() ?: 0)
            validationFragment = ValidationFragment.newInstance(
                ArrayList(validateUserList.orEmpty()),
                calculateRemaining(totalReports, ArrayList(validateUserList.orEmpty()))
            )
            transaction.add(R.id.container, validationFragment!!, "validation.fragment")
            transaction.commit()
        } else {
            validationFragment = supportFragmentManager.findFragmentByTag("validation.fragment") as ValidationFragment?
        }

        supportActionBar?.elevation = 0F
    }

    /**
     * Sums the count of each item's report, with a missing report adding 0, and subtracts that sum
     * from total. For example, total 10 with item counts 3 and 4 gives 3, and the result goes
     * negative if the counts exceed total.
     */
    private fun calculateRemaining(total: Int, items: ArrayList<EventItem>): Int {
        val validated = items.sumOf { it.getReport()?.count() ?: 0 }
        return total - validated
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_stop, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        // Tints the stop icon white so it shows against the action bar.
        val stopIcon = menu.findItem(R.id.stop).icon
        stopIcon?.setColorFilter(ContextCompat.getColor(this, R.color.background_white), PorterDuff.Mode.SRC_ATOP)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.stop) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pairs a report with whether it came from reports() (true) or otherReports() (false).
     */
    open class EventItem : Parcelable {
        private val report: Report?
        private val validated: Boolean

        constructor(report: Report?, validated: Boolean) {
            this.report = report
            this.validated = validated
        }

        constructor(parcel: Parcel) {
            report = parcel.readParcelable(Report::class.java.classLoader)
            // Fields must be read in the same order writeToParcel writes them; any nonzero byte
            // reads as true.
            validated = parcel.readByte().toInt() != 0
        }

        fun isValidated(): Boolean = validated

        fun getReport(): Report? = report

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(report, flags)
            dest.writeByte((if (validated) 1 else 0).toByte())
        }

        class EventItemCreator : Parcelable.Creator<EventItem> {
            override fun createFromParcel(source: Parcel): EventItem {
                return EventItem(source)
            }

            override fun newArray(size: Int): Array<EventItem?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<EventItem> = EventItemCreator()
        }
    }
}
