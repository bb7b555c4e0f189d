/*
 * Wires the raft topics client, a repository over it and its view model; the client and repository
 * are one instance each.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.rafttopics.RaftTopicsClient
import com.dorralia.raftr.rafttopics.RaftTopicsRepository
import com.dorralia.raftr.rafttopics.RaftTopicsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val raftTopicsModule = module {
    single { RaftTopicsClient() }
    single { RaftTopicsRepository(get()) }
    viewModel { RaftTopicsViewModel(get()) }
}
