package com.dorralia.raftr.common.di

import com.dorralia.raftr.raftfrontpage.RaftFrontPageViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val raftFrontPageModule = module {
    // MessagesRepository, ChatRoomsRepository, RaftRepository and RaftTopicsRepository come from
    // the messages, chat room, raft and raft topics modules.
    viewModel { RaftFrontPageViewModel(get(), get(), get(), get()) }
}
