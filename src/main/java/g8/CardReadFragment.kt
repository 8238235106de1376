/*
 * Extends the reader prompt with a manual-entry link.
 */
package g8

import android.os.Bundle
import android.view.View
import com.calsara.wiu.R
import e8.ReaderFragment

/** The add-card prompt: the reader prompt plus a link to type the card's number by hand. */
class CardReadFragment : ReaderFragment() {

    enum class ReadMode { NFC, USB_READ }

    interface CardReadListener {
        fun onShowManualAdd()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.reader_manual_add).apply {
            visibility = View.VISIBLE
            // The cast throws unless the host activity implements CardReadListener.
            setOnClickListener { (activity as CardReadListener).onShowManualAdd() }
        }
    }

    companion object {
        fun newInstance(mode: ReadMode, waiting: Boolean) =
            CardReadFragment().apply { arguments = ReaderFragment.arguments(false, waiting, mode == ReadMode.NFC) }
    }
}
