/*
 * Changes the PIN through one row of digit boxes watched by a PinInputWatcher, whose listener
 * keeps a three-step state: step 0 checks the old PIN with PinService.verifyPin, step 1 records
 * the new PIN and step 2 asks for it again. A matching confirmation disables input and calls
 * updatePin, which changes the PIN through PinService and closes the activity on success. A
 * mismatch goes back to step 1 and paints every box background red. Each step clears the boxes and
 * rewrites the prompt and hint, whose colour shows whether the text is a plain hint or an error.
 */
package com.calsara.wiu.bip.virtual.pin

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import b9.PinInputWatcher
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import d8.PinVerificationException
import tc.BaseActivity
import tc.ViewUtils
import z8.PinService

class ChangePinActivity : BaseActivity() {
    private var errorText: TextView? = null
    private var textLayout: View? = null
    private var enrolButton: View? = null
    private var loadingLayout: View? = null
    private var pinWatcher: PinInputWatcher? = null
    /**
     * Digit boxes in layout order, filled from codeLayout in onCreate after pinWatcher is created
     * with this list.
     */
    private val editTextArray = ArrayList<EditText>(4)
    /**
     * Box backgrounds from layout_background, indexed like editTextArray and recoloured red when
     * the confirmation does not match.
     */
    private val backgroundViews = ArrayList<View>(4)

    /**
     * On success, a toast is shown, the event is logged and the activity closes. On any failure,
     * the boxes are cleared and enabled again for another confirmation, and the error text turns
     * to the primary colour.
     */
    private fun updatePin(oldPin: String, newPin: String) {
        try {
            PinService().changePin(this, oldPin, newPin)
            Toast.makeText(this, "N\ufffdmero PIN actualizado exitosamente", Toast.LENGTH_SHORT).show()
            RedApplication.log("event_card_pin_change")
            finish()
        } catch (error: Throwable) {
            // step stays at 2 after a failure, so the next entry is compared with the same new PIN
            // without asking for the old one again.
            pinWatcher?.clear()
            pinWatcher?.setInputEnabled(true)
            errorText?.text = "Hubo un problema actualizando el PIN ingresado, int\ufffdntalo m\ufffds tarde"
            errorText?.setTextColor(ContextCompat.getColor(this, R.color.transantiago_primary))
        }
    }

    override fun getScreenTitle(): String {
        return "Cambiar PIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enrolment_pin_fragment)
        enrolButton = findViewById(R.id.enrol_button)
        textLayout = findViewById(R.id.text_layout)
        errorText = findViewById<TextView>(R.id.error_text)
        val pinText: TextView = findViewById(R.id.pin_text)
        loadingLayout = findViewById(R.id.loading_layout)
        // The progress spinner is tinted white with SRC_IN, so the drawable keeps its shape and
        // takes only the new colour.
        val indeterminateBar: View = findViewById(R.id.indeterminateBar)
        (indeterminateBar as ProgressBar)
            .indeterminateDrawable
            .setColorFilter(ContextCompat.getColor(this, R.color.background_white), PorterDuff.Mode.SRC_IN)
        errorText?.text = "Si olvidaste tu pin, vuelve a iniciar sesi\ufffdn con clave \ufffdnica y anota uno nuevo"
        pinText.text = "Ingresa tu N\ufffdmero PIN anterior"
        pinWatcher = PinInputWatcher(this, editTextArray, backgroundViews, object : PinInputWatcher.PinInputListener {
            // 0 means verify the old PIN, 1 means take the new PIN and 2 means confirm it. The
            // counter lives in this listener, so it starts at 0 only when a new activity is
            // created.
            private var step = 0
            private var oldPin = ""
            private var newPin = ""
            override fun onPinEntered(pin: String, watcher: PinInputWatcher) {
                if (step == 0) {
                    oldPin = pin
                    try {
                        PinService().verifyPin(this@ChangePinActivity, oldPin)
                        step = 1
                        pinText.text = "Ingresa un nuevo N\ufffdmero PIN"
                        errorText?.text = "Si olvidaste tu pin, vuelve a iniciar sesi\ufffdn con clave \ufffdnica y anota uno nuevo"
                        errorText?.setTextColor(ContextCompat.getColor(this@ChangePinActivity, R.color.primary_uncheck))
                        watcher.clear()
                    } catch (error: Throwable) {
                        // Only a mismatch clears the boxes; any other error leaves the digits in
                        // place and step at 0.
                        if (error is PinVerificationException.PinMismatchException) {
                            watcher.clear()
                            errorText?.text = "La clave PIN ingresada no calza con las credenciales almacenadas"
                            errorText?.setTextColor(ContextCompat.getColor(this@ChangePinActivity, R.color.transantiago_primary))
                        } else {
                            errorText?.text = "Hubo un problema verificando el PIN ingresado, int\ufffdntalo m\ufffds tarde"
                            errorText?.setTextColor(ContextCompat.getColor(this@ChangePinActivity, R.color.transantiago_primary))
                        }
                    }
                } else if (step == 1) {
                    newPin = pin
                    step = 2
                    watcher.clear()
                    pinText.text = "Confirma el nuevo N\ufffdmero PIN"
                    errorText?.text = "Si olvidaste tu pin, vuelve a iniciar sesi\ufffdn con clave \ufffdnica y anota uno nuevo"
                    errorText?.setTextColor(ContextCompat.getColor(this@ChangePinActivity, R.color.primary_uncheck))
                } else {
                    // Example: a new PIN of 1234 followed by a confirmation of 1243 fails this
                    // comparison, clears newPin and returns to step 1, so both entries must be
                    // typed again.
                    if (pin == newPin) {
                        // Input is disabled first so that no further digits start another step
                        // while the change runs; updatePin enables it again only on failure.
                        watcher.setInputEnabled(false)
                        updatePin(oldPin, newPin)
                    } else {
                        newPin = ""
                        step = 1
                        pinText.text = "Ingresa un nuevo N\ufffdmero PIN"
                        errorText?.text = "Los PIN ingresados no coinciden, int\ufffdntalo nuevamente"
                        errorText?.setTextColor(ContextCompat.getColor(this@ChangePinActivity, R.color.transantiago_primary))
                        for (v in backgroundViews) {
                            v.background = ContextCompat.getDrawable(this@ChangePinActivity, R.drawable.background_radius_10dp_red)
                        }
                        watcher.clear()
                    }
                }
            }
        })
        val layout: LinearLayout = findViewById(R.id.codeLayout)
        // Only EditText children become boxes, and each one gets the shared watcher for its text
        // and a key listener for delete.
        for (index in 0 until layout.childCount) {
            val element = layout.getChildAt(index)
            if (element is EditText) {
                editTextArray.add(index, element)
                editTextArray[index].addTextChangedListener(pinWatcher)
                editTextArray[index].setOnKeyListener { _, keyCode, event ->
                    // Move focus back to the previous box when deleting
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && index != 0) {
                        editTextArray[index - 1].requestFocus()
                        // The cursor moves to the end of the previous box, so further input or
                        // deletion acts after its digit.
                        editTextArray[index - 1].setSelection(editTextArray[index - 1].length())
                    }
                    // Returning false leaves the key event unconsumed, so the normal delete
                    // handling still runs.
                    false
                }
            }
        }
        val backgroundLayout: LinearLayout = findViewById(R.id.layout_background)
        for (index in 0 until backgroundLayout.childCount) {
            backgroundViews.add(index, backgroundLayout.getChildAt(index))
        }
        // Assumes codeLayout holds at least one EditText, because the keyboard is opened on the
        // first box.
        ViewUtils.showKeyboard(editTextArray[0])
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow enabled in onCreateOptionsMenu goes to onBackPressed, so it acts like the
        // back key.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
