/*
 * Runs the suspend and delete calls in viewModelScope coroutines, each setting loading before and
 * idle after, and publishes the result through one state LiveData that starts at Idle. A
 * suspension counts as done on either a success with data or an empty success. It then clears the
 * repositories' per-user caches before emitting its event. A deletion emits the profile the server
 * returns and clears nothing.
 */
package com.dorralia.raftr.suspendordelete

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.body.DeleteBody
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.post.PostRepository
import com.dorralia.raftr.repository.user.UserRepository
import kotlinx.coroutines.launch

/** Suspends the account, or asks to delete it from some communities; a suspended session is cleared. */
class SuspendDeleteAccountViewModel(
    private val userRepository: UserRepository,
    private val postRepository: PostRepository,
    private val notificationsRepository: NotificationsRepository,
    private val messagesRepository: MessagesRepository,
    private val campusAppRepository: CampusAppRepository
) : BaseViewModel() {

    /**
     * Starts at Idle, so an observer sees a defined state before any call.
     */
    private val _state = MutableLiveData<SuspendDeleteAccountState>(SuspendDeleteAccountState.Idle)
    val state: LiveData<SuspendDeleteAccountState> = _state

    fun suspendAccount() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { userRepository.suspendAccount() }
            // Either success form counts; any other response goes to handleError and leaves the
            // state unchanged.
            if (response is RaftrResponse.Success || response == RaftrResponse.EmptySuccess) {
                // The caches are cleared before the event is set, so an observer reacting to it
                // already finds them cleared.
                clearCache()
                _state.value = SuspendDeleteAccountState.OnSuspendCompletedEvent
            } else handleError(response)
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun deleteAccount(communities: List<Int>, reason: String? = null) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // The chosen community pks and the optional reason, null by default, are sent together
            // in DeleteBody.
            when (val response = raftrCall { userRepository.deleteAccount(DeleteBody(communities, reason)) }) {
                is RaftrResponse.Success -> {
                    // The profile from the response is handed on so the screen can show the
                    // account's updated state.
                    _state.value = SuspendDeleteAccountState.OnReceivedUpdatedProfileEvent(response.data)
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** Drops what this user's session cached, so the next sign-in starts clean. */
    fun clearCache() {
        userRepository.clearUserCache()
        postRepository.clearCache()
        notificationsRepository.clearCache()
        messagesRepository.clearCache()
        // The campus app cache is only marked expired, unlike the other repositories, whose caches
        // are cleared.
        campusAppRepository.markCampusAppCacheExpired()
    }
}
