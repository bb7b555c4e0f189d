/*
 * Wires the channel composer's dependencies with Koin: each client feeds its repository, the three
 * repositories feed one shared ChannelComposerRepository, and each view model lookup builds a new
 * ChannelComposerViewModel.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.channelComposer.ChannelComposerRepository
import com.dorralia.raftr.channelComposer.ChannelComposerViewModel
import com.dorralia.raftr.repository.chatroom.ChatRoomClient
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import com.dorralia.raftr.repository.images.ImagesClient
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.user.UserClient
import com.dorralia.raftr.repository.user.UserRepository
import org.koin.dsl.module

//module getting injected only as they need to be
val channelComposerModule = module(override = true) {
    single { UserClient() }
    // GsonCacheService is resolved here but not declared in this module, so another loaded module
    // must register it or resolving UserRepository fails.
    single { UserRepository(get<GsonCacheService>(), get<UserClient>()) }
    single { ImagesClient() }
    single { ImagesRepository(get<ImagesClient>()) }
    single { ChatRoomClient() }
    single { ChatRoomRepository(get<ChatRoomClient>()) }
    single { ChannelComposerRepository(get<UserRepository>(), get<ImagesRepository>(), get<ChatRoomRepository>()) }
    // Unlike single, factory builds a new instance on every lookup.
    factory { ChannelComposerViewModel(get<ChannelComposerRepository>()) }
}
