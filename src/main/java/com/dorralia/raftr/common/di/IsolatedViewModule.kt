/*
 * Wires the isolated-view client and repository as single instances and four view models, all with
 * named arguments. With override = true, these replace earlier definitions of the same types.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.isolatedview.EventIsolatedViewViewModel
import com.dorralia.raftr.isolatedview.IsolatedViewClient
import com.dorralia.raftr.isolatedview.IsolatedViewRepository
import com.dorralia.raftr.isolatedview.IsolatedViewViewModel
import com.dorralia.raftr.isolatedview.ListIsolatedViewViewModel
import com.dorralia.raftr.isolatedview.PollIsolatedViewViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The isolated post, poll, list and event screens; they share their view models with the activity. */
val isolatedViewModule = module(override = true) {
    single { IsolatedViewClient() }
    // Named arguments keep each dependency tied to its parameter even if the constructor's order
    // changes.
    single { IsolatedViewRepository(client = get(), userRepository = get()) }
    viewModel { IsolatedViewViewModel(repository = get()) }
    viewModel { PollIsolatedViewViewModel(repository = get()) }
    viewModel { ListIsolatedViewViewModel(repository = get()) }
    // Built from the event and user repositories of other modules, rather than from the
    // isolated-view repository.
    viewModel { EventIsolatedViewViewModel(eventRepository = get(), userRepository = get()) }
}
