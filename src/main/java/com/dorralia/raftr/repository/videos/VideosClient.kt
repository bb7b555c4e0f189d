/*
 * Uploads videos: getApi sets up the base client with the shared http client and gson, then builds
 * VideosApi on every call.
 */
package com.dorralia.raftr.repository.videos

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseApiClient
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

class VideosClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): VideosApi {
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(VideosApi::class.java)
    }

    interface VideosApi {
        /**
         * The video goes as a single multipart form part and is answered with a VideoResponse.
         */
        @Multipart
        @POST("/api/video/")
        suspend fun uploadVideo(@Part video: MultipartBody.Part): Response<VideoResponse>
    }
}
