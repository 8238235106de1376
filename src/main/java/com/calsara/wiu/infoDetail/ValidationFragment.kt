/*
 * Builds a static list of report rows from its arguments. newInstance packs the items and the
 * remaining count into a Bundle, and onCreateView inflates one item_validation row per item. Each
 * row shows one of its two buttons, depending on whether the item is validated.
 */
package com.calsara.wiu.infoDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.calsara.wiu.drawables.ReportValidationsButtonView
import com.calsara.wiu.infoDetail.UserReportsDetailsActivity.EventItem
import java.text.SimpleDateFormat
import java.util.Locale

/** The report entries of one event group, a row each (thumb up or down, count, date), and how many more there are. */
class ValidationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_validation, container, false)
        val list = view.findViewById<LinearLayout>(R.id.validations_list)
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // A missing items argument gives an empty list. requireArguments throws if the fragment
        // was made without arguments.
        requireArguments().getParcelableArrayList<EventItem>(ITEMS).orEmpty().forEach { item ->
            val row = inflater.inflate(R.layout.item_validation, list, false)
            val up = row.findViewById<ReportValidationsButtonView>(R.id.validation_up)
            val down = row.findViewById<ReportValidationsButtonView>(R.id.validation_down)
            (if (item.isValidated()) down else up).visibility = View.GONE
            (if (item.isValidated()) up else down).setTextValue(item.getReport()?.count() ?: 0)
            row.findViewById<TextView>(R.id.validation_date).text = item.getReport()?.date()?.let { format.format(it) }
            list.addView(row)
        }
        val remaining = requireArguments().getInt(REMAINING)
        view.findViewById<TextView>(R.id.validations_remaining).run {
            text = "y $remaining más"
            // For example, remaining 3 shows "y 3 más", while 0 or less hides the line.
            visibility = if (remaining > 0) View.VISIBLE else View.GONE
        }
        return view
    }

    companion object {
        private const val ITEMS = "ITEMS"
        private const val REMAINING = "REMAINING"

        /**
         * Takes an ArrayList because putParcelableArrayList requires one.
         */
        fun newInstance(items: ArrayList<EventItem>, remaining: Int) = ValidationFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ITEMS, items)
                putInt(REMAINING, remaining)
            }
        }
    }
}
