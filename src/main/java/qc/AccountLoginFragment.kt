/*
 * Validates the sign-in form locally and passes it on to the host activity, which must implement
 * Listener. Nothing is sent from here.
 */
package qc

import ab.LoginData
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** The sign-in form: email and password. */
class AccountLoginFragment : Fragment() {
    interface Listener {
        fun onAccountAttemptLogin(data: LoginData)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val email: EditText = view.findViewById(R.id.email)
        val password: EditText = view.findViewById(R.id.password)
        view.findViewById<View>(R.id.submit_button).setOnClickListener {
            // Only the email is trimmed.
            val address = email.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches() || password.text.isBlank()) {
                view.findViewById<TextView>(R.id.error_text).text = "Ingresa tu email y tu contraseña"
            } else {
                (requireActivity() as Listener).onAccountAttemptLogin(LoginData(address, password.text.toString()))
            }
        }
    }
}
