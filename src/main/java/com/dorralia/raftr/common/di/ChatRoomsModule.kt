/*
 * Provides the chat-room client and repository as single instances, plus the chat-rooms view
 * model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.chatRooms.ui.ChatRoomsViewModel
import com.dorralia.raftr.repository.chatroom.ChatRoomClient
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * With override = true, these definitions replace same-typed ones loaded earlier instead of
 * failing.
 */
val chatRoomsModule = module(override = true) {
    single { ChatRoomClient() }
    single { ChatRoomRepository(get()) }
    // ChatRoomsRepository comes from chatRoomModule, MessagesRepository from messagesModule.
    viewModel { ChatRoomsViewModel(get(), get(), get()) }
}
