/*
 * Acts as a Boolean callback that switches a text button between enabled, drawn in the primary
 * color, and disabled, drawn in a faded ten-percent variant of that color.
 */
package com.dorralia.raftr.main.ui

import android.widget.TextView

import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

internal class DoneButtonStateUpdater(
    private val doneButton: TextView
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        if (enabled) {
            ThemeUtils.setTextColor(doneButton, ColorHelper.getPrimaryColor())
            doneButton.isEnabled = true
        } else {
            ThemeUtils.setTextColor(
                doneButton,
                ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor())
            )
            doneButton.isEnabled = false
        }
    }
}
