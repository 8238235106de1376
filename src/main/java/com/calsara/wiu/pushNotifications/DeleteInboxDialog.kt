/*
 * Confirmation dialog for clearing the inbox. The listener is held in a field set by
 * setOnConfirmListener, not in the fragment's arguments. With no listener set, the delete button
 * only closes the dialog, as cancel does.
 */
package com.calsara.wiu.pushNotifications

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calsara.wiu.R

/** Asks before the whole inbox is deleted; the listener acts on the confirmation. */
class DeleteInboxDialog : DialogFragment() {

    interface OnConfirmListener {
        fun onConfirm()
    }

    private var listener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.inbox_delete_all_question)
            .setPositiveButton(R.string.message_delete) { _, _ -> listener?.onConfirm() }
            .setNegativeButton(R.string.message_cancel, null)
            .create()
}
