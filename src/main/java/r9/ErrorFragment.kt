/*
 * Shows a failure step built from its arguments: icon, message, an optional retry button and an
 * optional forgot-PIN hint. Retry goes to the callback given to newInstance, while the close
 * button always finishes the activity. Build it only through newInstance.
 */
package r9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** A failed step: icon, message, an optional retry button and "Volver", which closes the screen. */
class ErrorFragment : Fragment() {
    interface ErrorRetryCallback {
        fun onRetry()
    }

    /**
     * Set only by newInstance and not stored in the arguments, so a recreated fragment has none
     * and retry then does nothing.
     */
    private var callback: ErrorRetryCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // Expects a drawable resource id; a missing value reads as 0.
        view.findViewById<ImageView>(R.id.error_icon).setImageResource(args.getInt(ICON))
        view.findViewById<TextView>(R.id.error_message).text = args.getString(MESSAGE)
        // The forgot-PIN hint shows only when newInstance was given wrongPin = true.
        view.findViewById<View>(R.id.forgot_pin_text).visibility = if (args.getBoolean(WRONG_PIN)) View.VISIBLE else View.GONE
        val retryButton: Button = view.findViewById(R.id.retry_button)
        retryButton.visibility = if (args.getBoolean(SHOW_RETRY)) View.VISIBLE else View.GONE
        // The label is set even when the button is hidden.
        retryButton.text = args.getString(RETRY_MESSAGE)
        retryButton.setOnClickListener { callback?.onRetry() }
        // Finishes the whole activity, not just this step, and does not involve the callback.
        view.findViewById<View>(R.id.close_button).setOnClickListener { requireActivity().finish() }
    }

    companion object {
        private const val MESSAGE = "message"
        private const val ICON = "icon"
        private const val SHOW_RETRY = "showRetry"
        private const val RETRY_MESSAGE = "retryMessage"
        private const val WRONG_PIN = "wrongPin"

        /**
         * Everything except the callback goes into the arguments bundle. wrongPin defaults to
         * false, so the hint stays hidden unless asked for.
         */
        fun newInstance(
            message: String,
            iconRes: Int,
            showRetry: Boolean,
            retryMessage: String,
            callback: ErrorRetryCallback,
            wrongPin: Boolean = false
        ): ErrorFragment = ErrorFragment().also {
            it.callback = callback
            it.arguments = Bundle().apply {
                putString(MESSAGE, message)
                putInt(ICON, iconRes)
                putBoolean(SHOW_RETRY, showRetry)
                putString(RETRY_MESSAGE, retryMessage)
                putBoolean(WRONG_PIN, wrongPin)
            }
        }
    }
}
