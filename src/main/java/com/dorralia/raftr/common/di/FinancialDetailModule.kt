/*
 * Koin factory that builds a new FinancialDetailViewModel per injection, with its repository
 * resolved through get().
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.financialdetail.FinancialDetailViewModel
import org.koin.dsl.module

val financialDetailModule = module {
    factory {
        FinancialDetailViewModel(repository = get())
    }
}
