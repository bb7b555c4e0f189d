/*
 * Runs reactivation in viewModelScope. It calls the repository's reactivate with the credentials,
 * then fetches the profile and publishes it through reactivatedProfile. Loading is set before the
 * call and reset to idle after either outcome.
 */
package com.dorralia.raftr.suspendordelete

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.ErrorState
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.getStarted.GetStartedRepository
import kotlinx.coroutines.launch

/** Lifts a suspension or a pending deletion with the account's credentials and signs in. */
class ReactivateSuspendedDeletedViewModel(private val repository: GetStartedRepository) : BaseViewModel() {

    /**
     * LiveData keeps the last value, so an observer that subscribes later still receives the
     * profile.
     */
    private val _reactivatedProfile = MutableLiveData<Profile>()
    /** The signed-in profile once the account is active again. */
    val reactivatedProfile: LiveData<Profile> = _reactivatedProfile

    fun reactivate(email: String, password: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Any response other than Success goes to handleError, and no profile is published.
            when (val response = raftrCall { repository.reactivate(email, password) }) {
                is RaftrResponse.Success -> {
                    // A failed profile fetch is caught and treated like a missing profile, raising
                    // a generic error instead of ending the coroutine, even though the reactivate
                    // call itself succeeded.
                    val profile = try { repository.fetchProfile() } catch (e: Exception) { null }
                    if (profile != null) _reactivatedProfile.value = profile else handleError(ErrorState.OnError())
                }
                else -> handleError(response)
            }
            // Runs after both branches, so the loading view is always hidden once the call
            // finishes.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
