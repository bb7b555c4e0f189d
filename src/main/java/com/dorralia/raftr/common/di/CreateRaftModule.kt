/*
 * Registers the raft composer with Koin: one shared repository built from three dependencies
 * resolved elsewhere in the graph, and a new view model per injection.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.raftComposer.RaftComposerRepository
import com.dorralia.raftr.raftComposer.RaftComposerViewModel
import org.koin.dsl.module

val raftComposerModule = module {
    single { RaftComposerRepository(get(), get(), get()) }
    factory { RaftComposerViewModel(get()) }
}
