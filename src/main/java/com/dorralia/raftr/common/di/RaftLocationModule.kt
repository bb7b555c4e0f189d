/*
 * Registers the raft location view model, whose single argument Koin resolves by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.raftlocation.RaftLocationViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val raftLocationModule = module {
    // RaftRepository comes from raftModule.
    viewModel { RaftLocationViewModel(get()) }
}
