/*
 * Registers one notifications client and one notifications repository.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.notifications.NotificationsClient
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import org.koin.dsl.module

val notificationsModule = module {
    // Created on first request and shared by every later get().
    single { NotificationsClient() }
    // The cache service comes from cacheModule.
    single { NotificationsRepository(get(), get()) }
}
