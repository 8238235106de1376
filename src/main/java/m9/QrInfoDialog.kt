/*
 * Shows an alert built around an inflated layout that holds a checkbox. Its single button passes
 * the box's state to the listener, and the listener decides what to do with it.
 */
package m9

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calsara.wiu.R

/** Tells what the bip!QR code is before it is generated; its box turns the notice off. */
class QrInfoDialog : DialogFragment() {
    interface Listener {
        fun onDialogDismissed(isChecked: Boolean)
    }

    /**
     * Kept only in memory, so a recreated dialog reports nothing until setListener is called
     * again.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog, not a container, hosts the view.
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_qr_info, null)
        val checkBox: CheckBox = view.findViewById(R.id.dont_show_checkbox)
        return AlertDialog.Builder(requireContext())
            .setMessage("Tu código QR es personal y dura pocos minutos.")
            .setView(view)
            .setPositiveButton("Entendido") { _, _ -> listener?.onDialogDismissed(checkBox.isChecked) }
            .create()
    }
}
