package com.dorralia.raftr.common.di

import com.dorralia.raftr.channel.ui.RaftChannelViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val raftChannelModule = module {
    // The repositories come from the chat room, messages, user, images and raft modules.
    viewModel { RaftChannelViewModel(get(), get(), get(), get(), get(), get()) }
}
