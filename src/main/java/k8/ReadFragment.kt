/*
 * Shows the outcome of a card read from its arguments. newInstance stores the card and the mode,
 * and onViewCreated picks the error or the result layout by whether a card is there.
 */
package k8

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import w8.Card
import w8.pesos

/**
 * A card read: without a card, the error screen with a retry button; with one, its number and
 * balance, and how it was read (mode 2 NFC, 1 the USB reader).
 */
class ReadFragment : Fragment(R.layout.fragment_read) {

    interface ReadFragmentListener {
        fun onRetry()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val card = arguments?.getSerializable(CARD) as Card?
        val title = view.findViewById<TextView>(R.id.read_title)
        val balance = view.findViewById<TextView>(R.id.read_balance)
        val retry = view.findViewById<View>(R.id.read_retry)
        // Missing arguments also lead here, since the card is then null.
        if (card == null) {
            title.setText(R.string.read_error)
            balance.visibility = View.GONE
            // The host activity must implement ReadFragmentListener to receive the retry.
            retry.setOnClickListener { (activity as ReadFragmentListener).onRetry() }
        } else {
            title.text = getString(R.string.read_card, card.id)
            // Any mode other than 2 is labelled as the USB reader.
            val mode = if (requireArguments().getInt(MODE) == 2) " (NFC)" else " (lector USB)"
            // A card with no balance shows pesos(0).
            balance.text = getString(R.string.read_balance, pesos(card.balance ?: 0)) + mode
            retry.visibility = View.GONE
        }
    }

    companion object {
        private const val CARD = "card"
        private const val MODE = "mode"

        fun newInstance(card: Card, mode: Int) = ReadFragment().apply {
            arguments = Bundle().apply {
                putSerializable(CARD, card)
                putInt(MODE, mode)
            }
        }
    }
}
