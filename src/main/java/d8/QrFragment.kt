/*
 * Shows the signed-in user's virtual card or an enrolment prompt. The choice is made again on each
 * resume, so signing in or enrolling elsewhere is picked up when the user comes back.
 */
package d8

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.calsara.wiu.bip.BipCenterActivity
import com.calsara.wiu.bip.actions.detailCard.BipDetailCardActivity
import com.calsara.wiu.bip.virtual.enrolment.EnrolmentActivity
import com.calsara.wiu.user.ui.AccountActivity
import nc.BiometricSupport
import w8.Card

/** The center's bip!QR tab: the virtual card of the signed-in account, or the way to get one. */
class QrFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bip_qr, container, false).apply {
            findViewById<View>(R.id.enrol_button).setOnClickListener {
                // A signed-out user is sent to the account screen first, since enrolment is only
                // opened when logged in.
                startActivity(
                    if (BiometricSupport.isLoggedIn()) Intent(requireContext(), EnrolmentActivity::class.java)
                    else AccountActivity.createIntent(requireContext())
                )
            }
        }

    override fun onResume() {
        super.onResume()
        val view = requireView()
        // A signed-out user always sees the prompt, even if a virtual card is stored. Only the
        // first Virtual card is shown.
        val card = if (BiometricSupport.isLoggedIn()) Card.allCards().firstOrNull { it.type == Card.CardType.Virtual } else null
        val qrCard = view.findViewById<View>(R.id.qr_card)
        // The card and the enrolment layout are toggled in opposite directions, so exactly one of
        // them is visible.
        qrCard.visibility = if (card != null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.enrol_layout).visibility = if (card != null) View.GONE else View.VISIBLE
        if (card != null) {
            qrCard.findViewById<TextView>(R.id.card_name).text = card.name
            qrCard.findViewById<TextView>(R.id.card_number).text = card.id
            qrCard.setOnClickListener { startActivity(BipDetailCardActivity.createIntent(requireContext(), card)) }
        }
    }

    /** Shows the tab where the enrolment prompt is; called before the fragment is attached. */
    fun showEnrollment() = BipCenterActivity.setSelectedTab(0)
}
