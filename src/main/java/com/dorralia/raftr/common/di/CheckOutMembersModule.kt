/*
 * Koin wiring for check-out, in which one repository built from the graph's event repository feeds
 * both check-out view models.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.checkout.CheckOutCompletedMembersViewModel
import com.dorralia.raftr.checkout.CheckOutMembersRepository
import com.dorralia.raftr.checkout.CheckOutMembersViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val checkOutMembersModule = module {

    // Because this is single, both view models share this one repository instance.
    single { CheckOutMembersRepository(eventRepository = get()) }

    viewModel { CheckOutMembersViewModel(repository = get()) }
    viewModel { CheckOutCompletedMembersViewModel(repository = get()) }
}
