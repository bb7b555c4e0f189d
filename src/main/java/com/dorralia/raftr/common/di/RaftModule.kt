package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.raft.RaftRepository
import org.koin.dsl.module

val raftModule = module {
    // One raft repository for the app, so a raft changed on one screen is seen by the others.
    single { RaftRepository() }
}
