package com.dorralia.raftr.repository.images

import com.dorralia.raftr.api.entities.GiphyBody
import com.dorralia.raftr.api.entities.ImageResponse
import okhttp3.MultipartBody
import retrofit2.Response

class ImagesRepository(private val client: ImagesClient) {
    suspend fun uploadImage(imageToUpload: MultipartBody.Part): Response<ImageResponse> {
        return client.api.uploadImage(imageToUpload)
    }

    suspend fun uploadGiphy(url: String): Response<ImageResponse> {
        return client.api.uploadGiphy(GiphyBody(url))
    }
}
