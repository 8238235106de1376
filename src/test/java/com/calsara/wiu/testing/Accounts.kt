/*
 * Extension helpers for account tests: presetting a signed-in account through AccountRoutes state
 * and AccountStore, and filling PIN boxes and text fields.
 */
package com.calsara.wiu.testing

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calsara.wiu.R
import com.calsara.wiu.stubs.AccountRoutes
import nc.AccountStore
import pc.Account

/** Signs the app in as this account of the stand-in server (created if new). */
fun ServerRule.signIn(email: String, nickname: String = "Ana"): AccountRoutes.State =
    state(AccountRoutes.State::class.java).also {
        // The server state's signIn(email) result becomes the stored credentials next to the
        // email. The app is then signed in without going through any screen.
        AccountStore().save(Account.Credentials(email, it.signIn(email)), nickname)
    }

/** Types a PIN into the four boxes under root, one digit a box. */
fun typePin(root: View, pin: String) {
    val boxes = root.findViewById<LinearLayout>(R.id.codeLayout)
    // A PIN longer than codeLayout's children fails, because getChildAt returns null and the cast
    // to TextView throws.
    pin.forEachIndexed { i, digit -> (boxes.getChildAt(i) as TextView).text = digit.toString() }
}

/**
 * A missing view or a null text yields "" rather than null.
 */
fun View.text(id: Int): String = findViewById<TextView>(id)?.text?.toString() ?: ""

/**
 * findViewById is not null-checked, so an id missing from the layout throws.
 */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
