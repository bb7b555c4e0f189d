/*
 * Koin definitions for joining a channel: one shared client and repository, with each get()
 * resolving a constructor argument by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.joinRaftChannel.JoinRaftChannelViewModel
import com.dorralia.raftr.repository.chatroom.ChatRoomClient
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val joinRaftChannelModule = module{
    single { ChatRoomClient() }
    single { ChatRoomRepository(get()) }
    // A fresh view model is created per owning scope, unlike the singles.
    viewModel { JoinRaftChannelViewModel(get()) }
}
