/*
 * Preview of the search bar with a fixed query and a change callback that does nothing.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun RecentSearchbarPreview() {
    RecentSearchbar(query = "Some test query", {})
}
