package common

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat

/** Puts a message text in a view: with defaults() as HTML with live links, else as plain text. */
class TextRenderer private constructor(private val html: Boolean) {

    fun render(view: TextView, text: String?) {
        if (!html) {
            view.text = text
            return
        }
        view.text = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    class Builder {
        private var html = false

        fun defaults() = apply { html = true }

        /** The views bring their own context; nothing more is needed from it. */
        fun context(context: Context) = this

        fun build() = TextRenderer(html)
    }
}
