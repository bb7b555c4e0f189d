/*
 * Passes a multipart video part straight to the client's upload endpoint.
 */
package com.dorralia.raftr.repository.videos

import okhttp3.MultipartBody

class VideosRepository(private val client: VideosClient) {
    suspend fun uploadVideo(video: MultipartBody.Part) = client.getApi().uploadVideo(video)
}
