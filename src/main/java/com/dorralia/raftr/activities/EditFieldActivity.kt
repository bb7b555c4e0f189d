/*
 * Builds a one-field editor in code from an optional EditField, and every property falls back when
 * the extra or the property is null. A positive maxLength adds both a length filter and a live
 * count of characters left. Save returns the trimmed text.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.EditField
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter

/**
 * Edits one text value described by the "edit_field" extra (title, hint, value, single line,
 * length limit, icon, caption); saving returns the text as "description".
 */
class EditFieldActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val field = intent.getSerializableExtra("edit_field") as EditField?
        val counter = TextView(this)
        val input = EditText(this).apply {
            hint = field?.hint
            // Defaults to single line when there is no field or no setting.
            isSingleLine = field?.isSingleLine ?: true
            // A zero, negative or missing limit sets no filter, so the length is unbounded.
            field?.maxLength?.takeIf { it > 0 }?.let { filters = arrayOf(InputFilter.LengthFilter(it)) }
            setText(field?.value)
            // icon is used as a drawable resource id on the start side.
            field?.icon?.let { setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0) }
        }
        fun updateCounter() {
            val limit = field?.maxLength?.takeIf { it > 0 } ?: return
            // Returns without touching the counter when there is no positive limit, so the counter
            // stays blank. With maxLength 150 and "hello" typed, 145 is formatted into
            // characters_left.
            counter.text = getString(R.string.characters_left, limit - input.length())
        }
        input.doAfterTextChanged { updateCounter() }
        // Runs once before any edit so that a prefilled value is counted from the start.
        updateCounter()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@EditFieldActivity).apply {
                text = field?.title
                textSize = 20f
            })
            addView(input)
            addView(counter)
            field?.caption?.let { caption -> addView(TextView(this@EditFieldActivity).apply { text = caption }) }
            addView(Button(this@EditFieldActivity).apply {
                setText(R.string.save)
                setOnClickListener {
                    // Trimmed, so "  hi " comes back as "hi". An emptied field returns an empty
                    // string, not null.
                    setResult(Activity.RESULT_OK, Intent().putExtra("description", input.text.toString().trim()))
                    finish()
                }
            })
        })
        trackPageViewed()
    }

    override fun getPageName(): String = "Edit Field"

    override fun getBasePresenter(): BasePresenter? = null
}
