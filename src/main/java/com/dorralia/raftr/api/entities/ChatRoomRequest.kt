package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A request to join a chat room, or an invitation to one. */
data class ChatRoomRequest(
    val pk: Int = 0,
    val user: Profile? = null,
    val chatroom: Room? = null
) : Serializable
