/*
 * Shows a waiting message taken from the arguments set by newInstance.
 */
package r9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** A step that is waiting: a spinner and what is being done. */
class MessageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_message, container, false).also {
            // Read when the view is created. A fragment made without newInstance throws here, and
            // a missing message shows as empty text.
            it.findViewById<TextView>(R.id.message_text).text = requireArguments().getString(MESSAGE)
        }

    companion object {
        private const val MESSAGE = "message"

        fun newInstance(message: String): MessageFragment =
            MessageFragment().also { it.arguments = Bundle().apply { putString(MESSAGE, message) } }
    }
}
