/*
 * Koin definitions for leader transfer: a shared client and repository, plus a view model built
 * from a resolved dependency.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.leaderTransfer.LeaderTransferClient
import com.dorralia.raftr.leaderTransfer.LeaderTransferRepository
import com.dorralia.raftr.leaderTransfer.LeaderTransferViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val leaderTransferModule = module {
    single { LeaderTransferClient() }
    // All three get() calls resolve by parameter type, possibly from definitions in other loaded
    // modules.
    single { LeaderTransferRepository(get(), get(), get()) }
    viewModel { LeaderTransferViewModel(get()) }
}
