package com.dorralia.raftr.channelinvites.model

import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository

/** The channels the user was invited to. */
class ChannelInvitesRepository(chatRoomsRepository: ChatRoomsRepository)
