package com.dorralia.raftr.base

/**
 * Whether a view model is busy with a request. Screens show their loading view on [Loading] and
 * hide it on [OnIdle].
 */
sealed class LoadingState {
    object Loading : LoadingState()
    object OnIdle : LoadingState()
}
