/*
 * Registers a single notifications-troubleshoot client, created when first requested.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.notificationtroubleshoot.NotificationsTroubleshootClient
import org.koin.dsl.module

val notificationsTroubleshootModule = module {
    single { NotificationsTroubleshootClient() }
}
