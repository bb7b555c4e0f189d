/*
 * Builds StreamApi through the base client on each getApi call, serving the user's paged activity
 * stream and a community's paged chat updates.
 */
package com.dorralia.raftr.repository.stream

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseApiClient
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

class StreamClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): StreamApi {
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(StreamApi::class.java)
    }

    interface StreamApi {
        @GET("/api/stream/")
        suspend fun getStream(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<StreamEntry>>

        /**
         * filter goes as a plain Int query value; items come back as WildcardEntity, unlike
         * StreamEntry for getStream.
         */
        @GET("/api/stream/chat/")
        suspend fun getChatUpdates(
            @Query("community_id") communityPk: Int, @Query("filter") filter: Int,
            @Query("page") page: Int, @Query("limit") limit: Int
        ): Response<PagedResult<WildcardEntity>>
    }
}
