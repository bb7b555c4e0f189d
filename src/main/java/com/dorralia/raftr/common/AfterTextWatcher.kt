package com.dorralia.raftr.common

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Reports the new text of each field added to it, after every change.
 */
class AfterTextWatcher {

    /** Calls [onChanged] with the text of [field] after each change to it. */
    fun addEditText(field: TextView, onChanged: (String) -> Unit) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onChanged(s?.toString() ?: "")
        })
    }
}
