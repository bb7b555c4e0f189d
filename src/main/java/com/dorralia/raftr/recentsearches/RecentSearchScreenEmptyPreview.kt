/*
 * Preview of the recent search screen in its empty state: no trending profiles, recent searches or
 * results, a blank query, the empty-result flag set to true, no search running, and every callback
 * doing nothing.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dorralia.raftr.api.entities.Profile

@Preview
@Composable
fun RecentSearchScreenEmptyPreview() {
    RecentSearchScreen(
        trendingProfiles = emptyList(),
        recentSearchesList = emptyList(),
        searchQuery = "",
        onSearchQueryChanged = {},
        onSearchResultsList = emptyList(),
        onSearchResultEmpty = true,
        isSearching = false,
        onListEndReached = {},
        onRecentSearchDelete = {},
        onClearAllRecentSearches = {},
        onTrendingProfileItemClick = { _, _ -> },
        loggedInProfile = Profile(),
    )
}
