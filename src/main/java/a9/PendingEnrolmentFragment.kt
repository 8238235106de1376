/*
 * Reuses the fragment_login layout with a bip!QR prompt in place of its message; its button opens
 * AccountActivity to sign in.
 */
package a9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.calsara.wiu.user.ui.AccountActivity

/** Signed out: a bip!QR account needs a signed-in user first. */
class PendingEnrolmentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.message_text).text = "Inicia sesión para agregar tu cuenta bip!QR"
        view.findViewById<View>(R.id.login_button).setOnClickListener {
            startActivity(AccountActivity.createIntent(requireContext()))
        }
    }

    companion object {
        fun newInstance() = PendingEnrolmentFragment()
    }
}
