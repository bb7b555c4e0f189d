/*
 * Builds a search screen that shows a search bar and, below it, one body chosen from the current
 * state: a loading image, search results, suggested searches or the user's search history.
 * RecentSearchScreen keeps no state of its own. The caller passes in the query, lists and flags,
 * and gets back typed text, paging requests, clear requests and item clicks through callbacks. The
 * "see all results" action is the exception: it posts ShowSearchResultsScreenEvent on the bus from
 * BusProvider instead of using a callback. Two previews pass the same two history entries, one
 * with loading off and one with loading on.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.SearchHistory
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.events.search.ShowSearchResultsScreenEvent
import com.dorralia.raftr.theme.RaftrTheme
import com.dorralia.raftr.utils.BusProvider

/**
 * The list parameters accept null entries, and each list is passed through filterNotNull before it
 * reaches a child list. loadingPage goes only to the result list, while loading replaces the whole
 * body.
 */
@Composable
fun RecentSearchScreen(
    searchHistory: List<SearchHistory?>,
    searchResults: List<SearchResult?>,
    searchQuery: String,
    onQueryChanged: (String) -> Unit,
    suggestedSearch: List<Any?>,
    loading: Boolean,
    loadingPage: Boolean,
    loadMoreResults: () -> Unit,
    loadMoreHistory: () -> Unit,
    onClearSearch: () -> Unit,
    onItemClicked: (profileId: String, feedId: Int) -> Unit,
    ownProfile: Profile,
    modifier: Modifier = Modifier,
) {

    Column(modifier) {
        RecentSearchbar(
            query = searchQuery,
            onQueryChanged = onQueryChanged
        )

        // The branches are checked in order, so loading wins over everything. A query of "abc"
        // with loading true shows only the loading image. A query of "   " is blank, so it skips
        // the results branch and falls through to suggestions or history.
        when {
            loading -> {
                Image(
                    painter = painterResource(R.drawable.ic_loading_messages),
                    contentDescription = null,
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                )
            }
            searchQuery.isNotBlank() -> {
                // Emptiness is checked before nulls are removed. A results list that holds only
                // nulls is not empty, so it takes the else path and renders an empty
                // SearchResultList rather than NoResultsView.
                if (searchResults.isEmpty()) {
                    NoResultsView()
                } else {
                    // Keying remember on searchQuery keeps the same lambda across recompositions
                    // while the query stays the same. When the query changes, a new lambda is
                    // built, so the posted event carries the current query and not a stale one.
                    val onSeeAllResultsClicked = remember(searchQuery) {
                        {
                            BusProvider.getInstance().post(ShowSearchResultsScreenEvent(searchQuery))
                        }
                    }
                    SeeAllSearchResultsItem(searchQuery, onSeeAllResultsClicked)
                    SearchResultList(
                        list = searchResults.filterNotNull(),
                        loadMore =  loadMoreResults,
                        loading = loadingPage,
                        ownProfile = ownProfile,
                        onItemClicked = onItemClicked,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
            else -> {
                // Suggestions take precedence over history. The history header, with its clear
                // action, appears only when suggestedSearch is empty, and that check also runs
                // before nulls are filtered out.
                if (suggestedSearch.isNotEmpty()) {
                    SuggestedSearchHeader()
                    SuggestedSearchList(
                        suggestedSearch = suggestedSearch.filterNotNull(),
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                } else {
                    RecentSearchHeader(onClearSearch)
                    // No loading flag is passed here, so loadingPage has no effect on history
                    // paging.
                    RecentSearchList(
                        list = searchHistory.filterNotNull(),
                        loadMore = loadMoreHistory,
                        ownProfile = ownProfile,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
        }
    }
}

/**
 * With a blank query, loading false and no suggestions, this preview reaches the history branch
 * and shows both entries.
 */
@Preview
@Composable
private fun RecentSearchScreenHistoryPreview() {
    RaftrTheme {
        RecentSearchScreen(
            searchHistory = listOf(
                SearchHistory(
                    1,
                    1,
                    1,
                    "Bob",
                    "landOfBob",
                    "",
                    "wed1234",
                    "1400000000",
                    1
                ),
                SearchHistory(
                    1,
                    1,
                    1,
                    "Jill",
                    "landOfJill",
                    "",
                    "bid123",
                    "1700000000",
                    1
                ),
            ),
            searchResults = emptyList(),
            searchQuery = "",
            onQueryChanged = {},
            loading = false,
            loadMoreResults = {},
            loadMoreHistory = {},
            onClearSearch = {},
            loadingPage = false,
            onItemClicked = { _, _ -> },
            ownProfile = Profile(),
            suggestedSearch = emptyList()
        )
    }
}

/**
 * This preview uses the same data as the history preview, but loading is true. The when block
 * therefore shows only the search bar and the loading image, and the history is ignored.
 */
@Preview(showSystemUi = true)
@Composable
private fun RecentSearchScreenLoadingPreview() {
    RaftrTheme {
        RecentSearchScreen(
            searchHistory = listOf(
                SearchHistory(
                    1,
                    1,
                    1,
                    "Bob",
                    "landOfBob",
                    "",
                    "wed1234",
                    "1400000000",
                    1
                ),
                SearchHistory(
                    1,
                    1,
                    1,
                    "Jill",
                    "landOfJill",
                    "",
                    "bid123",
                    "1700000000",
                    1
                ),
            ),
            searchResults = emptyList(),
            searchQuery = "",
            onQueryChanged = {},
            loading = true,
            loadMoreResults = {},
            loadMoreHistory = {},
            onClearSearch = {},
            loadingPage = false,
            onItemClicked = { _, _ -> },
            ownProfile = Profile(),
            suggestedSearch = emptyList()
        )
    }
}
