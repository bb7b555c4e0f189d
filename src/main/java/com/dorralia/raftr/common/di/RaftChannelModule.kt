package com.dorralia.raftr.common.di

import com.dorralia.raftr.channel.ui.RaftChannelViewModel
import com.dorralia.raftr.viewmodel.GroupChatViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val raftChannelModule = module {
    // The repositories come from the chat room, messages, user, images and raft modules.
    viewModel { RaftChannelViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { GroupChatViewModel(androidContext(), get()) }
}
