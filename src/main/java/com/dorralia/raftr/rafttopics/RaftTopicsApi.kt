/*
 * Retrofit endpoints for the topic picker: a paged list of raft topics, and a patch that sets a
 * raft's topic.
 */
package com.dorralia.raftr.rafttopics

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.editraft.EditRaftTopicBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

interface RaftTopicsApi {
    /** The topics a raft or channel may take. */
    @GET("/api/topic/?raft_topics=1")
    suspend fun getRaftTopics(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Topic>>

    /**
     * Returns the updated raft. The raft pk goes into the path as text.
     */
    @PATCH("/api/raft/{pk}/")
    suspend fun editRaftTopic(@Path("pk") raftPk: String, @Body body: EditRaftTopicBody): Response<Raft>
}
