/*
 * Draws a header row for recent searches: a label on the left and a text button on the right that
 * passes its click to the caller's callback.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.textRegularSmallStyle
import com.dorralia.raftr.composeutils.textSemiBoldSmallStyle

/**
 * Padding is chained after the caller's modifier, so it sits inside any size or background the
 * caller sets.
 */
@Composable
fun RecentSearchHeader(
    onClearClicked: () -> Unit,
    modifier: Modifier = Modifier,
) = Row(
    modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(
        text = stringResource(id = R.string.recent),
        color = colorResource(id = R.color.dark_grey),
        style = textSemiBoldSmallStyle,
    )
    // Weight 1f gives the spacer all the width the two texts leave free, which pushes the clear
    // button to the row's end despite Start arrangement.
    Spacer(modifier = Modifier.weight(1f))
    // The button clears nothing itself; it only invokes onClearClicked.
    TextButton(
        onClick = onClearClicked,
    ) {
        Text(
            text = stringResource(id = R.string.clear),
            color = colorResource(id = R.color.dark_grey),
            style = textRegularSmallStyle,
        )
    }
}

@Preview
@Composable
fun RecentSearchHeaderPreview() = RecentSearchHeader(
    onClearClicked = {},
    modifier = Modifier,
)
