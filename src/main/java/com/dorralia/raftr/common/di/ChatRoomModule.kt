/*
 * Provides chat room access through Koin, with one client that is created lazily on first request
 * and backs one shared repository.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.chatRooms.ChatRoomsClient
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import org.koin.dsl.module

val chatRoomModule = module(
    createdAtStart = false,
    override = true,
) {
    single {
        ChatRoomsClient()
    }

    single {
        ChatRoomsRepository(
            client = get<ChatRoomsClient>(),
        )
    }
}
