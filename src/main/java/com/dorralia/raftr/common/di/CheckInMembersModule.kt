package com.dorralia.raftr.common.di

import com.dorralia.raftr.checkin.CheckInCompletedMembersViewModel
import com.dorralia.raftr.checkin.CheckInMembersRepository
import com.dorralia.raftr.checkin.CheckInMembersViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val checkInMembersModule = module {
    // One shared instance, so both check-in view models page over the same post and search.
    single { CheckInMembersRepository(eventRepository = get()) }

    viewModel { CheckInMembersViewModel(repository = get()) }
    viewModel { CheckInCompletedMembersViewModel(repository = get()) }
}
