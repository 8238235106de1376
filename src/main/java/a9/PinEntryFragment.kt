/*
 * Checks the phone number and card name, then passes both, trimmed, to the hosting activity, which
 * must implement PinEntryListener. A bad entry keeps the user on this screen with an error line.
 */
package a9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** Enrolment's first step: the phone number and a name for the bip!QR card. */
class PinEntryFragment : Fragment() {
    interface PinEntryListener {
        fun setCardDetails(phoneNumber: String, cardName: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_enrolment_data, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val phone: EditText = view.findViewById(R.id.phone_number)
        val name: EditText = view.findViewById(R.id.card_name)
        view.findViewById<View>(R.id.continue_button).setOnClickListener {
            val phoneNumber = phone.text.toString().trim()
            // matches needs the whole trimmed string to fit, so it must be 8 to 20 digits and
            // nothing else: "912345678" passes, but "+56 9 1234 5678" fails. A name of only spaces
            // is refused too.
            if (!phoneNumber.matches(Regex("\\d{8,20}")) || name.text.isBlank()) {
                view.findViewById<TextView>(R.id.error_text).text = "Ingresa tu número de teléfono y un nombre para tu bip!QR"
            } else {
                (requireActivity() as PinEntryListener).setCardDetails(phoneNumber, name.text.toString().trim())
            }
        }
    }

    companion object {
        fun newInstance() = PinEntryFragment()
    }
}
