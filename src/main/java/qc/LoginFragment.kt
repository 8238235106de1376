/*
 * Shows a fixed sign-in prompt and hands the button's tap to the host activity.
 */
package qc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** Signed out: asks the user to sign in. */
class LoginFragment : Fragment() {
    interface Listener {
        fun onAccountLogin()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.message_text).text = "Inicia sesión para ver tu cuenta y usar bip!QR"
        // The cast happens at tap time and throws if the activity does not implement Listener.
        view.findViewById<View>(R.id.login_button).setOnClickListener { (requireActivity() as Listener).onAccountLogin() }
    }
}
