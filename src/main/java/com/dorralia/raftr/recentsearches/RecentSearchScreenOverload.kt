package com.dorralia.raftr.recentsearches

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.SearchHistory
import com.dorralia.raftr.api.entities.SearchResult

/**
 * The search screen under the names the previews use: the trending entries are the suggestions,
 * [isSearching] is the loading state, and [onListEndReached] pages both lists. With
 * [onSearchResultEmpty] the results count as empty. Rows have no delete action, so
 * [onRecentSearchDelete] is not called here.
 */
@Composable
fun RecentSearchScreen(
    trendingProfiles: List<SearchHistory>,
    recentSearchesList: List<SearchHistory>,
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    onSearchResultsList: List<SearchResult>,
    onSearchResultEmpty: Boolean,
    isSearching: Boolean,
    onListEndReached: () -> Unit,
    onRecentSearchDelete: (SearchHistory) -> Unit,
    onClearAllRecentSearches: () -> Unit,
    onTrendingProfileItemClick: (String, Int) -> Unit,
    loggedInProfile: Profile,
    modifier: Modifier = Modifier,
) = RecentSearchScreen(
    searchHistory = recentSearchesList,
    searchResults = if (onSearchResultEmpty) emptyList() else onSearchResultsList,
    searchQuery = searchQuery,
    onQueryChanged = onSearchQueryChanged,
    suggestedSearch = trendingProfiles,
    loading = isSearching,
    loadingPage = false,
    loadMoreResults = onListEndReached,
    loadMoreHistory = onListEndReached,
    onClearSearch = onClearAllRecentSearches,
    onItemClicked = onTrendingProfileItemClick,
    ownProfile = loggedInProfile,
    modifier = modifier,
)
