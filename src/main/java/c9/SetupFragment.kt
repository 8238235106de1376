/*
 * One-button screen that starts code generation. Its host must implement SetupListener: the click
 * casts requireActivity() to it, so any other host throws ClassCastException on tap.
 */
package c9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** The one-time bip!QR setup on this phone. */
class SetupFragment : Fragment() {
    interface SetupListener {
        fun startGeneration()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_qr_setup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.setup_button).setOnClickListener { (requireActivity() as SetupListener).startGeneration() }
    }

    companion object {
        fun newInstance() = SetupFragment()
    }
}
