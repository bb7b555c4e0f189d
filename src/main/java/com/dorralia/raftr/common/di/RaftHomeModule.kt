/*
 * Registers the raft home view model, whose argument Koin resolves by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.rafthome.RaftHomeViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val raftHomeModule = module {
    // PostRepository comes from postModule.
    viewModel { RaftHomeViewModel(get()) }
}
