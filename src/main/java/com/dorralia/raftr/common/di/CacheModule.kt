package com.dorralia.raftr.common.di

import android.content.Context
import com.dorralia.raftr.cacheservice.GsonCacheService
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val cacheModule = module {
    // The same preferences file that screens read the cached notification types from.
    single { GsonCacheService(androidContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)) }
}
