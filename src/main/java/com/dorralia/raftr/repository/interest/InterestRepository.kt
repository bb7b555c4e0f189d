package com.dorralia.raftr.repository.interest

import com.dorralia.raftr.api.entities.Post
import retrofit2.Response

class InterestRepository(private val client: InterestClient) {
    suspend fun markEventInterest(postId:Int): Response<Post> {
        return client.api.markEventInterest(postId)
    }

    suspend fun unMarkEventInterest(postId:Int): Response<Post> {
        return client.api.unMarkEventInterest(postId)
    }
}
