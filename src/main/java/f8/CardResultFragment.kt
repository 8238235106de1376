/*
 * Shows an activation's outcome from a CardLoadMessage. newInstance copies the message into
 * arguments, so the screen can be rebuilt without the original object.
 */
package f8

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import m8.CardLoadMessage

/** The end of an activation: the loads activated, one a line, then the server's description. */
class CardResultFragment : Fragment(R.layout.fragment_card_result) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing results read as an empty list.
        val results = requireArguments().getStringArrayList(RESULTS).orEmpty()
        // With no results, the title is hidden and the items text is left empty.
        view.findViewById<View>(R.id.result_title).visibility = if (results.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.result_items).text = results.joinToString("\n")
        view.findViewById<TextView>(R.id.result_description).text = requireArguments().getString(DESCRIPTION)
    }

    companion object {
        private const val DESCRIPTION = "description"
        private const val RESULTS = "results"

        fun newInstance(cardLoadBroadcastMsg: CardLoadMessage) = CardResultFragment().apply {
            arguments = Bundle().apply {
                putString(DESCRIPTION, cardLoadBroadcastMsg.description)
                // The bundle needs an ArrayList, and null results are stored as an empty one.
                putStringArrayList(RESULTS, ArrayList(cardLoadBroadcastMsg.results.orEmpty()))
            }
        }
    }
}
