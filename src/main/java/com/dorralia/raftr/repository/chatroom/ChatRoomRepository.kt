/*
 * Forwards channel calls one to one to the MessagesApi from ChatRoomClient, asking the client for
 * the api on each call. No caching, mapping or error handling happens here: each method returns
 * the Retrofit Response as is, so callers check success and read the body themselves. Room pks are
 * Strings throughout.
 */
package com.dorralia.raftr.repository.chatroom

import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData

class ChatRoomRepository(private val client: ChatRoomClient) {
    suspend fun getChatRoom(id: String) = client.getApi().getChatRoom(id)

    suspend fun joinChannel(roomPk: String) = client.getApi().joinChannel(roomPk)

    /**
     * Sends a join request rather than joining, unlike joinChannel; cancelJoinRequest takes the
     * request's own pk.
     */
    suspend fun joinPrivateChannel(roomPk: String) = client.getApi().joinPrivateChannel(roomPk)

    suspend fun cancelJoinRequest(requestPk: String) = client.getApi().cancelJoinRequest(requestPk)

    suspend fun getChatRoomRequests(roomPk: String, page: Int, limit: Int) =
        client.getApi().getChatRoomRequests(roomPk, page, limit)

    suspend fun createChatRoom(body: CreateChannelBody) = client.getApi().createChatRoom(body)

    /**
     * Same PATCH path as patchChatRoom, but sends the whole CreateChannelBody.
     */
    suspend fun editChatRoom(roomPk: String, body: CreateChannelBody) = client.getApi().editChatRoom(roomPk, body)

    /** Changes only the given fields, e.g. {frozen} or {disabled}. */
    suspend fun patchChatRoom(roomPk: String, body: Map<String, Any?>) = client.getApi().patchChatRoom(roomPk, body)

    suspend fun deleteChatRoom(roomPk: String) = client.getApi().deleteChatRoom(roomPk)

    suspend fun leaveChatRoom(roomPk: String) = client.getApi().leaveChatRoom(roomPk)

    /**
     * Muting is a POST with a body; unMuteChatRoom is a DELETE on the same path.
     */
    suspend fun muteChatRoom(roomPk: String, body: MuteAllNotificationsData) = client.getApi().muteChatRoom(roomPk, body)

    suspend fun unMuteChatRoom(roomPk: String) = client.getApi().unMuteChatRoom(roomPk)

    suspend fun getChatRoomMembers(roomPk: String, page: Int, limit: Int) =
        client.getApi().getChatRoomMembers(roomPk, page, limit)
}
