package com.dorralia.raftr.common.di

import com.dorralia.raftr.badges.BadgesClient
import com.dorralia.raftr.badges.BadgesRepository
import org.koin.dsl.module

val badgesModule = module {
    single { BadgesClient() }
    // One instance, so the in-progress paging is shared by every badges screen.
    single { BadgesRepository(get()) }
}
