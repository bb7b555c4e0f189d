/*
 * A single dark grey semibold label heading the suggestions, padded 16dp horizontally and 12dp
 * vertically like the see-all row.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.textSemiBoldSmallStyle

/** The title above the suggested people and rafts. */
@Composable
fun SuggestedSearchHeader(modifier: Modifier = Modifier) {
    // The padding is appended to the caller's modifier, so the caller's modifiers apply outside
    // it.
    Text(
        text = stringResource(R.string.suggested),
        color = colorResource(R.color.dark_grey),
        style = textSemiBoldSmallStyle,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp)
    )
}
