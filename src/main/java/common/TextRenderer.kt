/*
 * Renders HTML message text into a TextView with tappable links. The Builder only constructs an
 * instance and carries no settings.
 */
package common

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat

/** Puts a message text in a view as HTML with live links. */
class TextRenderer private constructor() {

    fun render(view: TextView, text: String?) {
        // Null text is shown as empty. In legacy mode, block elements are separated by blank
        // lines.
        view.text = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without this movement method, the links would display but not respond to taps.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    class Builder {
        fun defaults() = this

        /** The views bring their own context; nothing more is needed from it. */
        fun context(context: Context) = this

        fun build() = TextRenderer()
    }
}
