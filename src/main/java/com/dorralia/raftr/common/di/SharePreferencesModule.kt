/*
 * Supplies one app-wide RaftrData, built from the Android Application that Koin holds.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.storage.RaftrData
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val sharedPreferencesModule = module(override = true) {
    single { RaftrData(androidApplication()) }
}
