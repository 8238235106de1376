/*
 * One watcher is shared by every PIN box. bind fills the box and background lists from the layout
 * and adds the watcher to each box. Each change finds its box, moves the focus on and checks for a
 * full PIN. clear and setInputEnabled let the screen reset or freeze entry.
 */
package b9

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.calsara.wiu.R

/**
 * Watches the four one-digit PIN boxes: a typed digit resets its box's background and moves the
 * focus on; once all four hold a digit the listener gets the PIN. The lists are read on each change,
 * so they may be filled after the watcher is made.
 */
class PinInputWatcher(
    private val context: Context,
    private val boxes: List<EditText>,
    private val backgrounds: List<View>,
    private val listener: PinInputListener
) : TextWatcher {

    interface PinInputListener {
        fun onPinEntered(pin: String, watcher: PinInputWatcher)
    }

    /**
     * True only inside clear, so the emptied boxes are not handled as input.
     */
    private var clearing = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Boxes are told apart by Editable identity, since all of them share this watcher.
        val index = boxes.indexOfFirst { it.text === s }
        // An emptied box returns here, so a deletion neither moves the focus nor reports a PIN.
        if (clearing || index < 0 || s.isEmpty()) return
        backgrounds.getOrNull(index)?.background = ContextCompat.getDrawable(context, R.drawable.background_radius_10dp)
        // The last box has no next one, so the focus stays there.
        boxes.getOrNull(index + 1)?.requestFocus()
        if (boxes.all { it.text.isNotEmpty() }) {
            // Boxes holding 1, 2, 3 and 4 give "1234"; this fires on every digit typed while all
            // four are full.
            listener.onPinEntered(boxes.joinToString("") { it.text }, this)
        }
    }

    /** Empties the boxes without telling the listener and focuses the first; backgrounds stay. */
    fun clear() {
        // The flag must be set before setText, whose text changes reach afterTextChanged at once.
        clearing = true
        boxes.forEach { it.setText("") }
        clearing = false
        boxes.firstOrNull()?.requestFocus()
    }

    fun setInputEnabled(enabled: Boolean) {
        boxes.forEach { it.isEnabled = enabled }
    }

    companion object {
        /** A watcher over the boxes of a view holding codeLayout and layout_background. */
        fun bind(root: View, listener: PinInputListener): PinInputWatcher {
            val boxes = ArrayList<EditText>(4)
            val backgrounds = ArrayList<View>(4)
            val watcher = PinInputWatcher(root.context, boxes, backgrounds, listener)
            val codeLayout: LinearLayout = root.findViewById(R.id.codeLayout)
            // Every child of codeLayout must be an EditText, or the cast throws; boxes and
            // backgrounds pair up by child index.
            for (index in 0 until codeLayout.childCount) {
                boxes.add(codeLayout.getChildAt(index) as EditText)
                boxes[index].addTextChangedListener(watcher)
            }
            val backgroundLayout: LinearLayout = root.findViewById(R.id.layout_background)
            for (index in 0 until backgroundLayout.childCount) {
                backgrounds.add(backgroundLayout.getChildAt(index))
            }
            return watcher
        }
    }
}
