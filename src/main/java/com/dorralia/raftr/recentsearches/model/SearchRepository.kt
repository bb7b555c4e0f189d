/*
 * Wraps SearchApi calls for the search screen, holding the current query as Compose state and one
 * page counter. First-page calls reset the counter, while next-page calls bump it and reuse the
 * stored query, so a next-page call must follow its matching first-page call. History and search
 * share the counter, so whichever ran last decides where paging continues.
 */
package com.dorralia.raftr.recentsearches.model

import android.text.TextUtils
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.SearchHistory
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.api.entities.body.SaveSearchHistoryBody
import okhttp3.ResponseBody
import retrofit2.Response

class SearchRepository(private val client: SearchClient) {

    /**
     * Compose-observable, so UI reading it updates when it changes; search and searchNextPage send
     * whatever value it holds at call time.
     */
    var query: String by mutableStateOf("")

    private var page: Int = 1
    private var hasMore: Boolean = true

    private fun resetPagination(){
        page = 1
        hasMore = true
    }

    suspend fun getSuggestedUsers(): Response<PagedResult<Profile>> {
        return client.api.getUserSearchSuggestions(1, 5)
    }

    suspend fun getSuggestedRafts(): Response<PagedResult<Raft>> {
        // Arguments are allRafts=1, page 1 and limit 5.
        return client.api.getRaftSearchSuggestions(1, 1, 5)
    }

    suspend fun getSearchHistory(): Response<PagedResult<SearchHistory>> {
        resetPagination()
        val result = client.api.getSearchHistory(page)

        hasMore = (result.body()?.links?.next != null)
        return result
    }

    suspend fun getSearchHistoryNextPage(): Response<PagedResult<SearchHistory>> {
        // Advanced before the request and kept even if the response fails.
        page++
        val result = client.api.getSearchHistory(page)
        hasMore = (result.body()?.links?.next != null)
        return result
    }

    suspend fun clearSearchHistory(): Response<ResponseBody> {
        return client.api.clearSearchHistory()
    }

    suspend fun search(): Response<PagedResult<SearchResult>> {
        resetPagination()
        val result = client.api.search(query, page)
        hasMore = (result.body()?.links?.next != null)
        return result
    }

    suspend fun searchNextPage(): Response<PagedResult<SearchResult>> {
        page++
        val result = client.api.search(query, page)
        hasMore = (result.body()?.links?.next != null)
        return result
    }

    suspend fun saveSearch(searchQuery: String?, searchType : String?, contentType : String?, objectId: Int?): Response<ResponseBody> {
        // TextUtils.isEmpty is true for null or "", so saveSearch("cats", null, "", null) takes
        // the query-only body.
        val body = if(TextUtils.isEmpty(searchType) && TextUtils.isEmpty(contentType) && objectId == null){
            SaveSearchHistoryBody(searchQuery)
        } else {
            SaveSearchHistoryBody(searchQuery, searchType, contentType, objectId)
        }
        return client.api.saveSearchHistory(body)
    }
}
