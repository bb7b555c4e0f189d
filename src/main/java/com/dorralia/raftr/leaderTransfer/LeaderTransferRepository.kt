/*
 * Searches for members who can take over and posts the leadership transfers. Raft members come
 * from UserRepository's user search; channel members come from the transfer API, with the caller's
 * pk excluded. After a successful transfer, the user cache is marked expired and the profile is
 * fetched again, so later reads show the user's new ranks.
 */
package com.dorralia.raftr.leaderTransfer

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.storage.RaftrData
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.ResponseBody
import retrofit2.Response

/** Members who may take over a raft or channel, and the hand-over itself. */
class LeaderTransferRepository(
    private val client: LeaderTransferClient,
    private val userRepository: UserRepository,
    private val raftrData: RaftrData
) {
    suspend fun searchRaftMembers(raftPk: Int, query: String?, page: Int): Response<PagedResult<Profile>> =
        userRepository.searchUsers(raftPk, null, query.orEmpty(), page)

    suspend fun searchChannelMembers(roomPk: String, query: String?, excludePk: Int, page: Int, limit: Int) =
        client.api.searchChannelMembers(roomPk, query, listOf(excludePk), page, limit)

    suspend fun transferRaftLeadership(raftPk: Int, userPk: Int): Response<ResponseBody> =
        client.api.transferRaftLeadership(raftPk.toString(), mapOf("user_id" to userPk)).also { refreshOwnProfile(it) }

    suspend fun transferChannelLeadership(roomPk: String, userPk: Int): Response<ResponseBody> =
        client.api.transferChannelLeadership(roomPk, mapOf("user_id" to userPk)).also { refreshOwnProfile(it) }

    /** The user's own ranks changed: the stored profile is replaced by a fresh one. */
    private suspend fun refreshOwnProfile(response: Response<*>) {
        if (!response.isSuccessful) return
        userRepository.markUserCacheExpired()
        // Only the first value from the forced fetch is awaited; if the flow ends without one, the
        // stored profile is left as it was.
        userRepository.fetchProfileWithCache(force = true).firstOrNull()?.let { raftrData.ownProfile = it }
    }
}
