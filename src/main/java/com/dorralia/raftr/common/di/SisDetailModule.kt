/*
 * Registers the SIS detail view model in Koin, built on a CampusAppRepository that another module
 * defines.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.campusapp.sisdetail.SisDetailViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val sisDetailModule = module(override = true) {
    viewModel { SisDetailViewModel(get<CampusAppRepository>()) }
}
