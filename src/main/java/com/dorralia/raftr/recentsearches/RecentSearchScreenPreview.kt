/*
 * Preview of the recent search screen with a non-empty query and a trending list made from one
 * search history entry repeated three times. Recent searches and search results stay empty, no
 * search is running, and every callback does nothing.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.SearchHistory

@Preview
@Composable
fun RecentSearchScreenPreview() {
    // This single instance is filled in once and then shared by all three trending slots, so the
    // three items render identically.
    val searchHistory = SearchHistory()
    searchHistory.searchQuery = "test"
    searchHistory.iconImage = ImageResponse("tttt", 1, 1, 1)
    // Unlike the empty preview, the empty-result flag is false here even though the result list is
    // empty.
    RecentSearchScreen(
        trendingProfiles = listOf(searchHistory, searchHistory, searchHistory),
        recentSearchesList = emptyList(),
        searchQuery = "something interesting",
        onSearchQueryChanged = {},
        onSearchResultsList = emptyList(),
        onSearchResultEmpty = false,
        isSearching = false,
        onListEndReached = {},
        onRecentSearchDelete = {},
        onClearAllRecentSearches = {},
        onTrendingProfileItemClick = { _, _ -> },
        loggedInProfile = Profile(),
    )
}
