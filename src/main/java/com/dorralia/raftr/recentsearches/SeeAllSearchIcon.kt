/*
 * Draws the outline search drawable tinted white, with 6 dp of padding on every side. Its null
 * content description makes accessibility services treat it as decorative.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R

@Composable
fun SeeAllSearchIcon() {
    // ColorFilter.tint uses SrcIn blending by default, so the drawable's own colors are replaced
    // by white.
    Image(
        painter = painterResource(id = R.drawable.ic_search_outline),
        contentDescription = null,
        modifier = Modifier
            .padding(6.dp),
        colorFilter = ColorFilter.tint(colorResource(id = R.color.white))
    )
}
