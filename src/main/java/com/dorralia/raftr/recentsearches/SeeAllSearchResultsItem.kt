/*
 * A full-width clickable row that shows the see-all-results text, formatted with the search query,
 * in dark grey semibold small type.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.textSemiBoldSmallStyle

/** The row above the results that opens all results of [searchQuery]. */
@Composable
fun SeeAllSearchResultsItem(searchQuery: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes before padding, so the whole padded row takes the tap, not just the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The string resource gets searchQuery as its format argument.
        Text(
            text = stringResource(R.string.see_all_results_for, searchQuery),
            color = colorResource(R.color.dark_grey),
            style = textSemiBoldSmallStyle
        )
    }
}
