/*
 * Shows a full-screen empty state for a search with no results. It is a centered column with an
 * illustration, a bold title and a grey explanatory line, all taken from app resources.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.textBoldBigStyle
import com.dorralia.raftr.composeutils.textRegularNormalStyle

@Composable
fun NoResultsView(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then the column is stretched to fill and padded by
    // 30dp, with its children centered on both axes.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the image as decorative for accessibility services.
        Image(
            painter = painterResource(id = R.drawable.ic_empty_feed_image),
            contentDescription = null
        )
        Text(
            text = stringResource(id = R.string.no_results_found),
            modifier = Modifier.padding(top = 20.dp),
            color = colorResource(id = R.color.black),
            textAlign = TextAlign.Center,
            style = textBoldBigStyle
        )
        // The second line sits 10dp below the title, half the 20dp gap above the title, and is
        // drawn in dark grey.
        Text(
            text = stringResource(id = R.string.no_search_results),
            modifier = Modifier.padding(top = 10.dp),
            color = colorResource(id = R.color.dark_grey),
            textAlign = TextAlign.Center,
            style = textRegularNormalStyle
        )
    }
}

/**
 * Preview entry for the IDE, rendered with the default Modifier.
 */
@Preview
@Composable
private fun NoResultsViewPreview() {
    NoResultsView()
}
