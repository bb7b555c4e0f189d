/*
 * Shows a full-width row with 6dp padding that centres a 24dp-wide circular progress spinner, and
 * a preview renders it with default arguments.
 */
package com.dorralia.raftr.composeutils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R
import com.dorralia.raftr.utils.ColorHelper

@Composable
fun ColumnLoadingMoreItem(
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner colour wraps the Int from ColorHelper.intSecondaryColor in Color, and the
        // track uses the background_grey colour resource; only the width is fixed, so the height
        // follows the indicator's own sizing.
        CircularProgressIndicator(
            modifier = Modifier.width(24.dp),
            color = Color(ColorHelper.intSecondaryColor),
            trackColor = colorResource(R.color.background_grey)
        )
    }
}

@Preview
@Composable
private fun ColumnLoadingMoreItemPreview() {
    ColumnLoadingMoreItem()
}
