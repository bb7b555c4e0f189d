package com.dorralia.raftr.channelinvites.model

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import okhttp3.ResponseBody
import retrofit2.Response

/** The channels the user was invited to, and the answer to an invite. */
class ChannelInvitesRepository(private val chatRoomsRepository: ChatRoomsRepository) {

    suspend fun getPendingInvites(page: Int, limit: Int): Response<PagedResult<Room>> =
        chatRoomsRepository.getPendingInvites(page, limit)

    suspend fun acceptInvite(roomPk: String): Response<ResponseBody> = chatRoomsRepository.acceptInvite(roomPk)

    suspend fun declineInvite(roomPk: String): Response<ResponseBody> = chatRoomsRepository.declineInvite(roomPk)
}
