package com.dorralia.raftr.repository.chatRooms

import com.dorralia.raftr.api.GsonForceNull

class ChatRoomsRepository(private val client: ChatRoomsClient) {
    suspend fun getChatRoom(id: String) = client.getApi().getChatRoom(id)

    suspend fun joinChannel(roomPk: String) = client.getApi().joinChannel(roomPk)

    suspend fun getRaftChatRooms(raftPk: Int, page: Int, limit: Int) = client.getApi().getRaftChatRooms(raftPk, page, limit)

    /** The channels the user joined in the community. */
    suspend fun getMyChatRooms(communityPk: Int, page: Int, limit: Int) =
        client.getApi().getMyChatRooms(communityPk, page, limit)

    suspend fun getChannelPreferences(roomPk: String) = client.getApi().getChannelPreferences(roomPk)

    /** Sets the preference's [value]; a null [mutedUntil] is sent as null, so no mute end stays. */
    suspend fun editChannelPreference(roomPk: String, preferencePk: Int, value: Int?, mutedUntil: String?) =
        client.getApi().editChannelPreference(
            roomPk, preferencePk, mapOf("notifications_preference" to value, "muted_until" to GsonForceNull(mutedUntil))
        )
}
