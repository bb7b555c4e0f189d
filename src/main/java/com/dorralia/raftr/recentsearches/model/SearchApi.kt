/*
 * Declares the Retrofit endpoints for search: suggested users and rafts, paged search history with
 * save and clear, and paged free-text search. Each is a suspend function returning the raw
 * Retrofit Response, so callers check success and read the PagedResult body themselves.
 */
package com.dorralia.raftr.recentsearches.model

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.SearchHistory
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.api.entities.body.SaveSearchHistoryBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SearchApi {

    @GET("/api/user/search_suggestions/")
    suspend fun getUserSearchSuggestions(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Profile>>

    /**
     * Query flags fixed in the path are sent along with the annotated ones, and a null allRafts is
     * left out of the URL.
     */
    @GET("/api/raft/search_suggestions/?complex=1")
    suspend fun getRaftSearchSuggestions(@Query("all_rafts") allRafts: Int?, @Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Raft>>

    /**
     * A null limit is dropped from the query by Retrofit, so the server picks the page size.
     */
    @GET("/api/searchhistory/?user_rafts=1&exclude_hidden_users=1")
    suspend fun getSearchHistory(@Query("page") page: Int, @Query("limit") limit: Int? = null): Response<PagedResult<SearchHistory>>

    @POST("/api/searchhistory/")
    suspend fun saveSearchHistory(@Body body: SaveSearchHistoryBody): Response<ResponseBody>

    @POST("/api/searchhistory/clear/")
    suspend fun clearSearchHistory(): Response<ResponseBody>

    @GET("api/search/?search_card_format=1&user_rafts=1&exclude_hidden_users=1")
    suspend fun search(@Query("q") query: String, @Query("page") page: Int, @Query("limit") limit: Int? = null): Response<PagedResult<SearchResult>>
}
