package com.dorralia.raftr.getStarted

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.login.LoginOptions
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.ErrorState
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The sign-in screen: checks the typed email, logs in, then loads nudges, alert messages and the
 * profile in that order, each published as a [GetStartedState] on the main thread.
 */
class GetStartedViewModel(private val repository: GetStartedRepository) : BaseViewModel() {

    private val _liveData = MutableLiveData<GetStartedState>()
    val liveData: LiveData<GetStartedState> = _liveData

    /** The options of the last email checked; null until one is answered. */
    var loginOptions: LoginOptions? = null
        private set

    private var checkEmailJob: Job? = null

    fun onClickTermsOfUse() {
        _liveData.value = GetStartedState.OnClickTermsOfUse
    }

    fun onClickPrivacyPolicy() {
        _liveData.value = GetStartedState.OnClickPrivacyPolicy
    }

    /** Only the latest typed email counts: an earlier check still running is cancelled. */
    fun checkEmail(email: String) {
        checkEmailJob?.cancel()
        checkEmailJob = viewModelScope.launch {
            when (val response = raftrCall { repository.getLoginOptions(email) }) {
                is RaftrResponse.Success -> {
                    loginOptions = response.data
                    _liveData.value = GetStartedState.OnLoginOptionsReceived(response.data)
                }
                else -> handleError(response)
            }
        }
    }

    fun logIn(email: String, password: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.logIn(email, password) }) {
                is RaftrResponse.Success -> {
                    _liveData.value = GetStartedState.OnLoginSuccess(response.data)
                    loadSession()
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** Nudges and alert messages that fail to load are skipped; a missing profile is an error. */
    private suspend fun loadSession() {
        (raftrCall { repository.getNudges() } as? RaftrResponse.Success)?.let {
            _liveData.value = GetStartedState.OnNudgesReceived(it.data.result)
        }
        (raftrCall { repository.getAlertMessages() } as? RaftrResponse.Success)?.let {
            _liveData.value = GetStartedState.OnAlertMessagesReceived(it.data.result)
        }
        val profile = try {
            repository.fetchProfile()
        } catch (e: Exception) {
            null
        }
        if (profile != null) {
            _liveData.value = GetStartedState.OnProfileReceived(profile)
        } else {
            handleError(ErrorState.OnError())
        }
    }

    /** The token is reported as updated even when the server refuses it, so sign-in goes on. */
    fun updateFcmToken(token: String, packageName: String) {
        viewModelScope.launch {
            raftrCall { repository.updateFcmToken(token, packageName) }
            _liveData.value = GetStartedState.OnFcmTokenUpdated(token)
        }
    }
}
