/*
 * Backs the search screen with Compose snapshot lists and flags, whose changes recompose the UI
 * directly. Before anything is typed it loads past searches. When there are none, or after they
 * are cleared, it fills suggestedSearch with suggested users followed by suggested rafts. Typing
 * goes through search, which waits for a pause, cancels the previous query and writes the query
 * into the repository that the paging calls read. isLoading covers first loads and isLoadingPage
 * covers next pages. isLoadingPage also keeps a second next-page request from starting.
 */
package com.dorralia.raftr.recentsearches.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.SearchHistory
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The search screen: past searches (or, with none, suggested people and rafts) until something is
 * typed, then the results of the typed query, a page at a time. Held as Compose state.
 */
class RecentSearchViewModel(private val repository: SearchRepository) : BaseViewModel() {

    val searchHistory = mutableStateListOf<SearchHistory?>()
    val searchResults = mutableStateListOf<SearchResult?>()
    /**
     * Holds both users and rafts, hence Any.
     */
    val suggestedSearch = mutableStateListOf<Any?>()
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingPage by mutableStateOf(false)
        private set

    val query: String
        get() = repository.query

    private var searchJob: Job? = null
    private var nextPageJob: Job? = null

    /**
     * Cancels pending work before clearing so a late response cannot refill the lists. The search
     * history is left in place.
     */
    fun resetSearchScreenState() {
        searchJob?.cancel()
        nextPageJob?.cancel()
        repository.query = ""
        searchResults.clear()
        suggestedSearch.clear()
        isLoading = false
        isLoadingPage = false
    }

    fun getSearchHistory() {
        viewModelScope.launch {
            isLoading = true
            val response = raftrCall { repository.getSearchHistory() }
            if (response is RaftrResponse.Success) {
                searchHistory.clear()
                searchHistory.addAll(response.data.result)
                // Suggestions load in the same coroutine, so isLoading stays true until they
                // arrive.
                if (response.data.result.isEmpty()) getSuggestions()
            } else handleError(response)
            isLoading = false
        }
    }

    /** Suggested people, then suggested rafts. */
    private suspend fun getSuggestions() {
        // Each call can fail on its own. A failure just leaves its part out, and no error is
        // shown.
        val users = raftrCall { repository.getSuggestedUsers() }
        val rafts = raftrCall { repository.getSuggestedRafts() }
        suggestedSearch.clear()
        (users as? RaftrResponse.Success)?.let { suggestedSearch.addAll(it.data.result) }
        (rafts as? RaftrResponse.Success)?.let { suggestedSearch.addAll(it.data.result) }
    }

    fun getSearchHistoryNextPage() {
        if (isLoadingPage) return
        viewModelScope.launch {
            isLoadingPage = true
            val response = raftrCall { repository.getSearchHistoryNextPage() }
            // Failures are dropped silently.
            if (response is RaftrResponse.Success) searchHistory.addAll(response.data.result)
            isLoadingPage = false
        }
    }

    /** Searches as the user types; a newer query cancels the pending one. */
    fun search(query: String) {
        repository.query = query
        searchJob?.cancel()
        // A next page of the old query must not be appended to the new results. The flag is reset
        // here because the cancelled job never reaches its own reset.
        if (nextPageJob?.isActive == true) {
            nextPageJob?.cancel()
            isLoadingPage = false
        }
        // A blank query clears the results at once, without a request.
        if (query.isBlank()) {
            searchResults.clear()
            isLoading = false
            return
        }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job during this wait, so a request goes out only
            // after a 300 ms pause. For example, typing "ab" quickly searches only "ab".
            delay(TYPING_DELAY_MS)
            isLoading = true
            val response = raftrCall { repository.search() }
            // Results are cleared even on failure, so an error leaves an empty list.
            searchResults.clear()
            if (response is RaftrResponse.Success) searchResults.addAll(response.data.result) else handleError(response)
            isLoading = false
        }
    }

    fun getSearchNextPage() {
        // A blank query has no results to page.
        if (isLoadingPage || query.isBlank()) return
        nextPageJob = viewModelScope.launch {
            isLoadingPage = true
            val response = raftrCall { repository.searchNextPage() }
            if (response is RaftrResponse.Success) searchResults.addAll(response.data.result)
            isLoadingPage = false
        }
    }

    fun clearRecentSearch() {
        viewModelScope.launch {
            when (val response = raftrCall { repository.clearSearchHistory() }) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> {
                    searchHistory.clear()
                    getSuggestions()
                }
                else -> handleError(response)
            }
        }
    }

    /** Remembers what was searched and, when given, the item opened from the results. */
    fun saveSearch(searchQuery: String?, searchType: String?, contentType: String?, objectId: Int?) {
        // Null or blank queries are not saved.
        if (searchQuery.isNullOrBlank()) return
        // The outcome is ignored and no error is shown.
        viewModelScope.launch { raftrCall { repository.saveSearch(searchQuery, searchType, contentType, objectId) } }
    }

    private companion object {
        /**
         * How long to wait after the last keystroke before searching.
         */
        const val TYPING_DELAY_MS = 300L
    }
}
