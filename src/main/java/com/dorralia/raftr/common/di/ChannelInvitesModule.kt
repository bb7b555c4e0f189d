/*
 * Wires channel invites into Koin, building each view model on one shared repository that wraps
 * the ChatRoomsRepository from chatRoomModule.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.channelinvites.model.ChannelInvitesRepository
import com.dorralia.raftr.channelinvites.ui.ChannelInvitesViewModel
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import org.koin.dsl.module

val channelInvitesModule = module(
    createdAtStart = false,
    override = true,
) {
    single {
        ChannelInvitesRepository(
            chatRoomsRepository = get<ChatRoomsRepository>(),
        )
    }

    // factory builds a new view model on every request, and all of them share the single
    // repository above.
    factory {
        ChannelInvitesViewModel(
            channelInvitesRepository = get<ChannelInvitesRepository>(),
        )
    }
}
