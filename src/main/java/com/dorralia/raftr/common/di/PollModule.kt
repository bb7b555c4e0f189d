/*
 * Registers Koin singletons for the poll client and the one repository built on it.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.poll.PollClient
import com.dorralia.raftr.poll.PollRepository
import org.koin.dsl.module

val pollModule = module() {
    single { PollClient() }
    single { PollRepository(client = get()) }
}
