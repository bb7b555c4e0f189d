/*
 * Stock photo search and curated listing, both paged by page and per_page and answered with a
 * PhotosPage.
 */
package com.dorralia.raftr.repository.pexels

import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface PexelsApi {
    /**
     * No leading slash, so the path resolves under the base URL's own path rather than its host
     * root.
     */
    @GET("v1/search")
    suspend fun search(
        @Query("query") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Response<PhotosPage>

    @GET("v1/curated")
    suspend fun getCurated(@Query("page") page: Int, @Query("per_page") perPage: Int): Response<PhotosPage>
}

/** One page of photos; [nextPage] is null on the last page. */
data class PhotosPage(
    @SerializedName("page") val page: Int = 1,
    @SerializedName("photos") val photos: List<PhotoResource> = emptyList(),
    @SerializedName("next_page") val nextPage: String? = null
)
