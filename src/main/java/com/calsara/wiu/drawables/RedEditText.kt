/*
 * Wraps one text field and a background view in a compound layout, taking the enabled state,
 * initial text, hint, maximum length and input type from XML attributes. applyAttributes pushes
 * all of these stored values onto the inner field at once and is rerun whenever the text or
 * enabled state changes. The background view is marked activated while the field has focus.
 */
package com.calsara.wiu.drawables

import android.content.Context
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calsara.wiu.R

class RedEditText(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs, android.R.attr.textViewStyle) {

    private var editText: TextView? = null
    private var backgroundView: View? = null

    private var enabled = true
    private var maxLength = 70
    private var hint: String = ""
    private var inputType = 0

    /**
     * Reads live from the field once it exists and caches the result, so before inflation it
     * returns the cached value.
     */
    var text: String
        get() = (editText?.text?.toString() ?: textValue).also { textValue = it }
        set(value) {
            textValue = value
            editText?.setText(value)
            applyAttributes()
        }

    private var textValue: String = ""

    init {
        context.obtainStyledAttributes(attrs, R.styleable.RedEditText).run {
            for (i in 0 until indexCount) {
                when (val attr = getIndex(i)) {
                    R.styleable.RedEditText_android_enabled -> enabled = getBoolean(attr, true)
                    // Runs before initViews, while the field is still null, so the value is only
                    // cached here and applied later by applyAttributes.
                    R.styleable.RedEditText_android_text -> text = getString(attr) ?: ""
                    R.styleable.RedEditText_android_hint -> hint = getString(attr) ?: ""
                    R.styleable.RedEditText_android_maxLength -> maxLength = getInt(attr, 70)
                    R.styleable.RedEditText_android_inputType -> inputType = getInt(attr, 0)
                }
            }
        }
        initViews()
    }

    private fun initViews() {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_red_edit_text, this, true)

        editText = findViewById(R.id.edit_text)
        backgroundView = findViewById(R.id.background)

        editText?.setOnFocusChangeListener { v, hasFocus -> onFocusChanged(v, hasFocus) }

        applyAttributes()
    }

    /**
     * Activated state follows focus, so the background's drawable can change while the user is
     * typing.
     */
    private fun onFocusChanged(v: View?, hasFocus: Boolean) = backgroundView?.setActivated(hasFocus)

    private fun applyAttributes() {
        editText?.setInputType(inputType)
        editText?.setEnabled(enabled)
        backgroundView?.setEnabled(enabled)
        // Rewrites the current content on every call, so TextWatchers added through addTextWatcher
        // also fire when only the enabled state changes.
        editText?.setText(text)
        editText?.setHint(hint)
        // Replaces any filters set in the layout; unless the XML gives a limit, input is capped at
        // 70 characters.
        editText?.setFilters(arrayOf(InputFilter.LengthFilter(maxLength)))
    }

    fun addTextWatcher(textWatcher: TextWatcher) {
        editText?.addTextChangedListener(textWatcher)
    }

    fun setEnable(enabled: Boolean) {
        this.enabled = enabled
        applyAttributes()
    }
}
