/*
 * Registers the messages client and repository as single instances and four view models over them,
 * overriding earlier definitions of these types.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.channel.ui.ChatRoomEventsViewModel
import com.dorralia.raftr.channel.ui.ChatRoomFilesViewModel
import com.dorralia.raftr.channel.ui.ChatRoomMediaViewModel
import com.dorralia.raftr.channel.ui.ChatRoomPollsViewModel
import com.dorralia.raftr.repository.messages.MessagesClient
import com.dorralia.raftr.repository.messages.MessagesRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * With override = true, these definitions replace same-typed ones loaded before them instead of
 * failing.
 */
val messagesModule = module(override = true) {
    single { MessagesClient() }
    single { MessagesRepository(get(), get()) }
    // The archive screens of a channel: media, events, files and polls.
    viewModel { ChatRoomMediaViewModel(get()) }
    viewModel { ChatRoomEventsViewModel(get()) }
    viewModel { ChatRoomFilesViewModel(get()) }
    // The polls view model takes a second dependency that the other three do not.
    viewModel { ChatRoomPollsViewModel(get(), get()) }
}
