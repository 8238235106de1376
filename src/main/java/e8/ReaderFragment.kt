/*
 * Shows the prompt to present a card, configured only through three booleans in its arguments.
 * newInstance builds it, and arguments() lets subclasses such as CardReadFragment reuse the same
 * keys for their own instances.
 */
package e8

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/**
 * The prompt to present a card: show shows the reader image, nfc words it for NFC (else for
 * the USB reader), waiting shows that a card is being read.
 */
open class ReaderFragment : Fragment(R.layout.fragment_reader) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This throws if the fragment was created without arguments, so use newInstance or
        // arguments().
        val args = requireArguments()
        val nfc = args.getBoolean(NFC)
        // The waiting flag drives both the waiting text and the progress indicator.
        val waiting = if (args.getBoolean(WAITING)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.reader_image).visibility = if (args.getBoolean(SHOW)) View.VISIBLE else View.GONE
        // With nfc false, the USB wording is used.
        view.findViewById<TextView>(R.id.reader_prompt).setText(if (nfc) R.string.reader_prompt_nfc else R.string.reader_prompt_usb)
        view.findViewById<TextView>(R.id.reader_waiting).apply {
            setText(if (nfc) R.string.reader_waiting_nfc else R.string.reader_waiting_usb)
            visibility = waiting
        }
        view.findViewById<View>(R.id.reader_progress).visibility = waiting
    }

    companion object {
        private const val SHOW = "show"
        private const val WAITING = "waiting"
        private const val NFC = "nfc"

        fun newInstance(show: Boolean, waiting: Boolean, nfc: Boolean) =
            ReaderFragment().apply { arguments = arguments(show, waiting, nfc) }

        /**
         * This is kept separate from newInstance so that a subclass can fill the same keys on its
         * own instance. A key left out reads as false.
         */
        fun arguments(show: Boolean, waiting: Boolean, nfc: Boolean) = Bundle().apply {
            putBoolean(SHOW, show)
            putBoolean(WAITING, waiting)
            putBoolean(NFC, nfc)
        }
    }
}
