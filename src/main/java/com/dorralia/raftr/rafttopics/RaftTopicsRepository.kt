/*
 * Fetches topic pages of 20 from the API and remembers the last page loaded, so next-page calls
 * continue from it; it also updates a raft's topic.
 */
package com.dorralia.raftr.rafttopics

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.editraft.EditRaftTopicBody
import retrofit2.Response

class RaftTopicsRepository(private val client: RaftTopicsClient) {

    private val limit = 20
    private var page = 1
    var hasMore = true

    suspend fun getRaftTopics(): Response<PagedResult<Topic>> {
        // A fresh load restarts at page 1; hasMore is only reset here and never cleared in this
        // class.
        page = 1
        hasMore = true
        return client.api.getRaftTopics(page, limit)
    }

    suspend fun getRaftTopicsNextPage(): Response<PagedResult<Topic>> {
        // The page advances only after the request succeeds, so a failed request can be
        // retried for the same page.
        val response = client.api.getRaftTopics(page + 1, limit)
        if (response.isSuccessful) page += 1
        return response
    }

    /**
     * Both ids are sent as strings.
     */
    suspend fun updateRaftTopic(raft: Raft, topicId: Int): Response<Raft> =
        client.api.editRaftTopic(
            raft.pk.toString(),
            EditRaftTopicBody(topicId.toString())
        )
}
