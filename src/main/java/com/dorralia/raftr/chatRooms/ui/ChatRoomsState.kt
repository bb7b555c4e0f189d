/*
 * States of the raft channel list: a fetched page or an empty result, a room fetched again after
 * an action together with its list position, and choices from the options sheet that the screen
 * must follow up.
 */
package com.dorralia.raftr.chatRooms.ui

import com.dorralia.raftr.api.entities.Room

sealed class ChatRoomsState {
    object Idle : ChatRoomsState()
    data class OnChatRoomsFetched(val chatRooms: List<Room>, val page: Int, val hasNextPage: Boolean) : ChatRoomsState()
    object OnChatRoomsEmpty : ChatRoomsState()
    data class OnOpenChannelInfo(val room: Room) : ChatRoomsState()
    data class OnMuteRoomClick(val room: Room, val adapterPosition: Int) : ChatRoomsState()
    data class OnUnMuteRoom(val room: Room, val adapterPosition: Int) : ChatRoomsState()
    object OnOpenNotificationsSettings : ChatRoomsState()
    data class OnMarkRoomAsRead(val room: Room, val adapterPosition: Int) : ChatRoomsState()
    data class OnLeaveRoom(val room: Room, val adapterPosition: Int) : ChatRoomsState()
    data class OnFetchUpdatedRoom(val room: Room, val adapterPosition: Int) : ChatRoomsState()
}
