/*
 * Flattens a notification into newline-separated text for assertions. The title and text come
 * first when present. Next comes one line with the texts of every child of the inflated custom
 * content view, run together without a separator. Each action follows as "[title]".
 */
package com.calsara.wiu.testing

import android.app.Notification
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** A notification's title, text, custom view texts and actions, a line each. */
fun Notification.texts(context: Context): String {
    // listOfNotNull drops a missing title or text instead of adding an empty line.
    val lines = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
        .map { it.toString() }.toMutableList()
    (contentView?.apply(context, FrameLayout(context)) as ViewGroup?)?.let { row ->
        lines.add((0 until row.childCount).joinToString("") { (row.getChildAt(it) as TextView).text })
    }
    actions?.forEach { lines.add("[${it.title}]") }
    return lines.joinToString("\n")
}
