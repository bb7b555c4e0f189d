package com.dorralia.raftr.editnotificationsetting

import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import retrofit2.Response

/** Edits one notification preference of a channel. */
class EditChatNotificationSettingRepository(private val chatRoomsRepository: ChatRoomsRepository) {

    /** Sets the value; a non-empty [mutedUntil] mutes the channel until then. */
    suspend fun editChannelPreference(
        roomPk: String,
        preferencePk: Int,
        value: Int,
        mutedUntil: String? = null
    ): Response<NotificationsPreference> =
        chatRoomsRepository.editChannelPreference(roomPk, preferencePk, value, mutedUntil)
}
