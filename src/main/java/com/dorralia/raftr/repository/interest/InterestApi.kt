/*
 * Adds or removes interest in a post by POST or DELETE on the same path; both answer with a Post.
 */
package com.dorralia.raftr.repository.interest

import com.dorralia.raftr.api.entities.Post
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

interface InterestApi {
    @POST("/api/post/{pk}/interest/")
    suspend fun markEventInterest(@Path("pk") postId: Int): Response<Post>

    @DELETE("/api/post/{pk}/interest/")
    suspend fun unMarkEventInterest(@Path("pk") postId: Int): Response<Post>
}
