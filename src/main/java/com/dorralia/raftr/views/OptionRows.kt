/*
 * Builds a TextView row for the options sheets, appends it at full width to the receiving
 * LinearLayout, and returns it so callers can adjust it further.
 */
package com.dorralia.raftr.views

import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/** Adds one tappable option row to an options sheet; the selected one is shown bold and coloured. */
internal fun LinearLayout.addOptionRow(text: CharSequence, selected: Boolean = false, onClick: () -> Unit): TextView {
    val row = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Converts 14dp to pixels for the top and bottom padding. At density 2.0 this is 28 px; at
        // 1.5 it is 21 px, and toInt truncates any fraction.
        val padding = (14 * resources.displayMetrics.density).toInt()
        setPadding(0, padding, 0, padding)
        if (selected) {
            setTypeface(typeface, Typeface.BOLD)
            ThemeUtils.setTextColor(this, ColorHelper.getPrimaryColor())
        }
        setOnClickListener { onClick() }
    }
    addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return row
}
