/*
 * Offers two buttons and forwards each tap to the host activity; neither button does anything
 * here.
 */
package qc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** After signing in: offers to add a bip!QR account now or later. */
class EnrolmentFragment : Fragment() {
    interface Listener {
        fun onGoToBipCenter()
        fun onTranSappLogin()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account_enrolment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Cast once when the view is created, so a host without Listener fails at that point, not
        // at tap time.
        val listener = requireActivity() as Listener
        view.findViewById<View>(R.id.enrol_button).setOnClickListener { listener.onGoToBipCenter() }
        view.findViewById<View>(R.id.later_button).setOnClickListener { listener.onTranSappLogin() }
    }
}
