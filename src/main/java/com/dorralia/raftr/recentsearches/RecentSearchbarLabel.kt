/*
 * Shows the search label as text in the semi-bold big style, colored with the white_50 color
 * resource; it takes no parameters.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.textSemiBoldBigStyle

@Composable
fun RecentSearchbarLabel() {
    Text(
        text = stringResource(R.string.search),
        color = colorResource(R.color.white_50),
        style = textSemiBoldBigStyle
    )
}
