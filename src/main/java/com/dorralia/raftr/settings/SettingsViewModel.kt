package com.dorralia.raftr.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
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

/** Settings: signs out (after dropping this device's push token) and clears the cached data. */
class SettingsViewModel(
    private val userRepository: UserRepository,
    private val postRepository: PostRepository,
    private val notificationsRepository: NotificationsRepository,
    private val messagesRepository: MessagesRepository,
    private val campusAppRepository: CampusAppRepository
) : BaseViewModel() {

    private val _state = MutableLiveData<SettingsState>(SettingsState.Idle)
    val state: LiveData<SettingsState> = _state

    /** The device stops receiving pushes first; the session ends whatever the server answers. */
    fun deleteFcmToken(fcmToken: String, packageName: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            raftrCall { userRepository.deleteFcmToken(fcmToken, packageName) }
            logOut()
        }
    }

    fun logOut() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // The answer has no body, so any 2xx means the session is closed.
            val response = raftrCall { userRepository.logOut() }
            if (response is RaftrResponse.Success || response == RaftrResponse.EmptySuccess ||
                (response is RaftrResponse.Error && response.code == -999)
            ) {
                _state.value = SettingsState.UserLoggedOut
            } else {
                handleError(response)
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
        campusAppRepository.markCampusAppCacheExpired()
    }
}
