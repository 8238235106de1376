/*
 * Lists the saved physical cards and starts the add-card flow suited to the device. The list is
 * rebuilt on every resume, so cards added or edited in other activities show up when the user
 * returns.
 */
package d8

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.calsara.wiu.bip.BipCenterActivity
import com.calsara.wiu.bip.actions.addCard.BipAddCardNFCActivity
import com.calsara.wiu.bip.actions.addCard.BipAddCardUSBActivity
import com.calsara.wiu.bip.actions.addCard.BipAddManualActivity
import com.calsara.wiu.bip.actions.detailCard.BipDetailCardActivity
import w8.Card

/** The center's tab of saved physical cards, with the way to add one. */
class CardsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bip_cards, container, false).apply {
            // The layout's add button is wired once, here, while the rows are built later in
            // onResume.
            findViewById<View>(R.id.add_card_button).setOnClickListener { addCard() }
        }

    override fun onResume() {
        super.onResume()
        val list = requireView().findViewById<LinearLayout>(R.id.cards_list)
        // Clearing first stops rows from piling up across repeated resumes.
        list.removeAllViews()
        // Only Real cards are listed here; virtual ones belong to the QR tab.
        Card.allCards().filter { it.type == Card.CardType.Real }.forEach { card ->
            val row = layoutInflater.inflate(R.layout.item_bip_card, list, false)
            row.findViewById<TextView>(R.id.card_name).text = card.name
            row.findViewById<TextView>(R.id.card_number).text = card.id
            row.setOnClickListener { startActivity(BipDetailCardActivity.createIntent(requireContext(), card)) }
            list.addView(row)
        }
    }

    private fun addCard() {
        // The cast throws if the fragment is hosted by any activity other than BipCenterActivity.
        val center = requireActivity() as BipCenterActivity
        startActivity(
            when {
                center.isNfcSupported -> Intent(center, BipAddCardNFCActivity::class.java)
                center.isUsbSupported -> Intent(center, BipAddCardUSBActivity::class.java)
                else -> BipAddManualActivity.createIntent(center)
            }
        )
    }
}
