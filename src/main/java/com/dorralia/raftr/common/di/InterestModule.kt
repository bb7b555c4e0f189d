/*
 * Registers the interest client and a repository built on it, one instance each.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.interest.InterestClient
import com.dorralia.raftr.repository.interest.InterestRepository
import org.koin.dsl.module

val interestModule = module {
    single { InterestClient() }
    single { InterestRepository(get()) }
}
