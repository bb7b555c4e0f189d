/*
 * Uploads an image either as a multipart file part or as a GIPHY body; both answer with an
 * ImageResponse.
 */
package com.dorralia.raftr.repository.images

import com.dorralia.raftr.api.entities.GiphyBody
import com.dorralia.raftr.api.entities.ImageResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ImagesApi {
    /**
     * The file goes as a single multipart form part.
     */
    @Multipart
    @POST("/api/image/")
    suspend fun uploadImage(@Part image: MultipartBody.Part): Response<ImageResponse>

    @POST("/api/image/giphy/")
    suspend fun uploadGiphy(@Body body: GiphyBody): Response<ImageResponse>
}
