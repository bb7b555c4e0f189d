/*
 * Wires the course detail types into Koin, so one shared client feeds one shared repository, which
 * each view model receives.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.coursedetail.CourseDetailClient
import com.dorralia.raftr.campusapp.coursedetail.CourseDetailRepository
import com.dorralia.raftr.campusapp.coursedetail.CourseDetailViewModel
import org.koin.dsl.module

val courseDetailModule = module {
    single { CourseDetailClient() }
    single { CourseDetailRepository(get()) }
    // Factory builds a fresh view model for every injection, while the client and repository stay
    // single shared instances.
    factory { CourseDetailViewModel(get()) }
}
