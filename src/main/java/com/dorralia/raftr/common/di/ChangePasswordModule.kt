package com.dorralia.raftr.common.di

import org.koin.dsl.module

/** Empty: the change-password screen calls the legacy service directly. */
val changePasswordModule = module { }
