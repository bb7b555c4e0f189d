package com.dorralia.raftr.api.entities.body

/** Request body that invites users to, or suggests, a chat room. */
data class ChatRoomInviteBody(val users: List<Int>)
