/*
 * Renders the localized clear label in upper case, using Locale.ROOT so the casing does not depend
 * on the device locale, in the app primary color and the semi-bold tiny style.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.textSemiBoldTinyStyle
import com.dorralia.raftr.utils.ColorHelper
import java.util.Locale

/**
 * As a RowScope extension, it can only be called from inside a Row content lambda.
 */
@Composable
fun RowScope.ClearButtonText() {
    Text(
        text = stringResource(R.string.clear).uppercase(Locale.ROOT),
        color = Color(ColorHelper.intPrimaryColor),
        style = textSemiBoldTinyStyle
    )
}
