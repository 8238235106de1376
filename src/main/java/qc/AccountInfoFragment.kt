/*
 * Shows the stored account's nickname and email, and hands the button's tap to the host activity.
 */
package qc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import nc.BiometricSupport

/** Signed in: the account's nickname and email, and the way to the bip! center. */
class AccountInfoFragment : Fragment() {
    interface Listener {
        fun onGoToBipCenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once when the view is created. When signed out, both fields show empty strings.
        val account = BiometricSupport.getAccount()
        view.findViewById<TextView>(R.id.account_nickname).text = account.nickname
        view.findViewById<TextView>(R.id.account_email).text = account.credentials.email
        // The cast happens at tap time and throws if the activity does not implement Listener.
        view.findViewById<View>(R.id.bip_center_button).setOnClickListener { (requireActivity() as Listener).onGoToBipCenter() }
    }
}
