package com.dorralia.raftr.common.di

import org.koin.dsl.module

/** Empty: no code in the tree asks Koin for a QR-scan dependency. */
val qrScanModule = module { }
