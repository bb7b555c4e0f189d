/*
 * Koin module providing one shared discovery client and one repository built on it.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.discovery.DiscoveryClient
import com.dorralia.raftr.repository.discovery.DiscoveryRepository
import org.koin.dsl.module

val discoveryModule = module {
        @Suppress("RedundantLambdaArrow")
        single { DiscoveryClient() }
        // get() resolves the DiscoveryClient singleton declared in this module.
        @Suppress("RedundantLambdaArrow")
        single { DiscoveryRepository(get()) }
    }
