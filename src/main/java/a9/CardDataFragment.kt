/*
 * Shows the PIN screen, hooks PinInputWatcher to its four boxes and reveals the hidden enrol
 * button once all are filled. The PIN goes to the hosting activity, which must implement
 * CardDataListener.
 */
package a9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import b9.PinInputWatcher
import com.calsara.wiu.R

/** Enrolment's PIN step: a full PIN shows the button that sends the enrolment. */
class CardDataFragment : Fragment() {
    interface CardDataListener {
        fun submitPin(pinCode: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_enrolment_pin_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.pin_text).text = "Crea tu número PIN de 4 dígitos"
        val enrolButton: View = view.findViewById(R.id.enrol_button)
        // onPinEntered runs each time a digit lands while every box is full, so the click listener
        // is replaced and always sends the latest PIN.
        PinInputWatcher.bind(view, object : PinInputWatcher.PinInputListener {
            override fun onPinEntered(pin: String, watcher: PinInputWatcher) {
                enrolButton.visibility = View.VISIBLE
                enrolButton.setOnClickListener { (requireActivity() as CardDataListener).submitPin(pin) }
            }
        })
    }

    companion object {
        fun newInstance() = CardDataFragment()
    }
}
