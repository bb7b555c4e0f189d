package com.dorralia.raftr.api

import io.reactivex.observers.DisposableObserver
import timber.log.Timber

/**
 * A [DisposableObserver] for single-response calls: completion needs no handling, and an error
 * that the subscriber does not handle is logged.
 */
abstract class CustomDisposableObserver<T> : DisposableObserver<T>() {

    override fun onError(e: Throwable) {
        Timber.e(e)
    }

    override fun onComplete() {}
}
