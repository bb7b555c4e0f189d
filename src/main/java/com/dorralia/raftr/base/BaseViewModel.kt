/*
 * Publishes two LiveData streams, loading and error, that start at OnIdle and Idle. Every setter
 * uses postValue, so it may be called from any thread, and if several values are posted before the
 * main thread runs, only the last one is delivered. handleError(response) maps failed
 * RaftrResponse variants onto ErrorState and leaves the state alone for all others.
 */
package com.dorralia.raftr.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils

/**
 * Holds the loading and error state that the base activity and fragment observe.
 */
abstract class BaseViewModel : ViewModel() {

    private val _loadingState = MutableLiveData<LoadingState>(LoadingState.OnIdle)
    private val _errorState = MutableLiveData<ErrorState>(ErrorState.Idle)

    val loadingState: LiveData<LoadingState>
        /**
         * Without JvmName this getter and getLoadingState() would both compile to the same JVM
         * method name and clash.
         */
        @JvmName("loadingStateData") get() = _loadingState

    fun getLoadingState(): LiveData<LoadingState> = _loadingState

    val errorState: LiveData<ErrorState>
        get() = _errorState

    fun setErrorIdle() {
        _errorState.postValue(ErrorState.Idle)
    }

    fun handleLoading(state: LoadingState) {
        _loadingState.postValue(state)
    }

    protected fun handleError(errorState: ErrorState) {
        _errorState.postValue(errorState)
    }

    /** Turns a failed response into the error state that the screen shows. */
    protected fun handleError(response: RaftrResponse<*>) {
        // ErrorForbidden becomes an OnPair with reason Forbidden and no raw body. Successful and
        // other responses fall to else and post nothing.
        when (response) {
            is RaftrResponse.Error -> handleError(ErrorState.OnError(response.message))
            is RaftrResponse.Pair -> handleError(ErrorState.OnPair(response.errorType, response.errorBody))
            is RaftrResponse.ErrorForbidden ->
                handleError(ErrorState.OnPair(Pair(NetworkUtils.ErrorReason.Forbidden, null)))
            else -> {}
        }
    }
}
