/*
 * Screen that takes the PIN and hands it to its host activity. The host must implement
 * PinListener: the watcher's callback casts requireActivity() to it, so any other host throws
 * ClassCastException on the first entered PIN.
 */
package c9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import b9.PinInputWatcher
import com.calsara.wiu.R

/** Asks for the bip!QR PIN before a code is generated. */
class PinFragment : Fragment() {
    interface PinListener {
        fun onPinEntered(pinCode: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_enrolment_pin_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.pin_text).text = "Ingresa tu número PIN"
        // The watcher passed back to the listener is not used; only the PIN string goes on to the
        // activity.
        PinInputWatcher.bind(view, object : PinInputWatcher.PinInputListener {
            override fun onPinEntered(pin: String, watcher: PinInputWatcher) {
                (requireActivity() as PinListener).onPinEntered(pin)
            }
        })
    }

    companion object {
        fun newInstance() = PinFragment()
    }
}
