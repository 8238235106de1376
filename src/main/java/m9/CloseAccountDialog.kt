/*
 * Shows a two-button alert before the account is closed. Only the positive button reaches the
 * listener; cancel just dismisses.
 */
package m9

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calsara.wiu.R

/** Asks before the bip!QR account is closed. */
class CloseAccountDialog : DialogFragment() {

    interface Listener {
        fun onConfirm()
    }

    /**
     * Kept only in memory. A dialog the system recreates has no listener until setListener is
     * called again, and until then confirming does nothing.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage("¿Quieres cerrar tu cuenta bip!QR?")
            .setPositiveButton("Cerrar cuenta") { _, _ -> listener?.onConfirm() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
}
