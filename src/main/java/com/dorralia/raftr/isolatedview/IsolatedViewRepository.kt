/*
 * Loads single posts and rafts through its own Retrofit interface. It forwards everything else,
 * such as list items, tasks and poll options, to the injected client's api or to the user
 * repository, and returns their results unchanged.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.ApprovePollOptionBody
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.repository.user.UserRepository
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/** What the isolated post, poll and list screens load and change. */
class IsolatedViewRepository(
    private val client: IsolatedViewClient,
    private val userRepository: UserRepository
) {
    /**
     * An anonymous BaseApiClient, used only to build DetailApi.
     */
    private val detailClient = object : BaseApiClient() {}

    private interface DetailApi {
        @GET("/api/post/{pk}/")
        suspend fun getPost(@Path("pk") postId: String): Response<Post>

        @GET("/api/raft/{pk}/")
        suspend fun getRaft(@Path("pk") raftId: Int): Response<Raft>
    }

    /**
     * Every read calls create on detailClient again and builds a new DetailApi from its Retrofit,
     * so each getPost or fetchRaft does both before its request.
     */
    private val detailApi: DetailApi
        get() {
            detailClient.create("https://api.backend.example", Services.httpClient, Services.gson)
            return detailClient.getRetrofit().create(DetailApi::class.java)
        }

    suspend fun getPost(postId: String) = detailApi.getPost(postId)

    suspend fun fetchRaft(raftId: Int) = detailApi.getRaft(raftId)

    suspend fun getCommunity(id: Int) = userRepository.fetchCommunityDetail(id)

    suspend fun getProfile(id: String) = userRepository.getProfile(id)

    /** One page of a content list; [itemType] empty means items of every type. */
    suspend fun getContentListItems(listId: Int, itemType: String, tasks: Int?, page: Int, limit: Int) =
        client.api.getContentListItems(listId, itemType, tasks, null, page, limit)

    /**
     * Item pks are passed here as Strings; the list view model converts its Int pks before
     * calling.
     */
    suspend fun getListItemDetail(itemPk: String) = client.api.getListItemDetail(itemPk)

    suspend fun markTaskCompleted(itemPk: String) = client.api.markTaskCompleted(itemPk)

    suspend fun markTaskIncomplete(itemPk: String) = client.api.markTaskIncomplete(itemPk)

    suspend fun getPollOptionsToApprove(pollId: Int) = client.api.getPollOptionsToApprove(pollId)

    /**
     * Approval always sends ApprovePollOptionBody(true); this method has no way to send false.
     */
    suspend fun approvePollOption(optionId: Int) = client.api.approvePollOption(optionId, ApprovePollOptionBody(true))

    suspend fun deletePollOption(optionId: Int) = client.api.deletePollOption(optionId)

    suspend fun votePollOption(optionId: Int) = client.api.votePollOption(optionId)

    suspend fun removePollVote(optionId: Int) = client.api.removePollVote(optionId)
}
