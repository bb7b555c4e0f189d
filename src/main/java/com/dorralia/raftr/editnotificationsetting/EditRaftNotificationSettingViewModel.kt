/*
 * Sends edits to one raft's notification preference through the repository, each inside a
 * viewModelScope coroutine. Each HTTP result is mapped to a RaftrResponse: successes with a body
 * are posted to the state LiveData, and failures go to the base class's handleError. Callers must
 * assign raft and notificationPreference before calling either edit method, because both are read
 * inside the request. Every edit is bracketed by a Loading and then an OnIdle loading state, and
 * setIdle resets the state stream to OnIdle.
 */
package com.dorralia.raftr.editnotificationsetting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlinx.coroutines.launch
import retrofit2.Response
import timber.log.Timber

class EditRaftNotificationSettingViewModel(
    private val repository: EditRaftNotificationSettingRepository
) : BaseViewModel() {
    /**
     * Only this class posts to this backing field; observers get it read-only through
     * editRaftNotificationSettingStates.
     */
    private val _editRaftNotificationSettingState: MutableLiveData<EditChatNotificationSettingState> = MutableLiveData()

    val editRaftNotificationSettingStates: LiveData<EditChatNotificationSettingState> get() = _editRaftNotificationSettingState

    /**
     * Both lateinit properties must be set before an edit runs, since the request reads their pk
     * values.
     */
    lateinit var notificationPreference: NotificationsPreference
    lateinit var raft: Raft

    /**
     * Always sends notifications_preference = 1 together with the mute end time, unlike
     * setNotificationsPreference, which sends no mute time.
     */
    fun muteNotifications(mutedUntil: String?) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Map the API response; any exception is reported as a lost connection
            val response = try {
                val apiResponse: Response<NotificationsPreference> =
                    repository.editRaftPreference(raft.pk.toString(), notificationPreference.pk, notifications_preference = 1, mutedUntil ?: "")
                if (apiResponse.isSuccessful) {
                    val body = apiResponse.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (apiResponse.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    // The raw error body text and the status code are used to pick an error type,
                    // which is wrapped with the code, body and message.
                    val errorType = NetworkUtils.getErrorType(apiResponse.code(), apiResponse.errorBody()!!.charStream().readText())
                    RaftrResponse.Pair(errorType, apiResponse.code(), apiResponse.errorBody(), apiResponse.message())
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            // EmptySuccess falls to the empty else branch, so a 204 posts no state and only the
            // loading state changes.
            when (response) {
                is RaftrResponse.Success -> _editRaftNotificationSettingState.postValue(
                    EditChatNotificationSettingState.OnEditPreferenceSuccess(response.data)
                )
                is RaftrResponse.Error -> handleError(response)
                is RaftrResponse.ErrorForbidden -> handleError(response)
                is RaftrResponse.Pair -> handleError(response)
                else -> {}
            }
            // This runs after every outcome, because the try above has already turned exceptions
            // into responses.
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Sends the given preference value as is, with no muted-until argument.
     */
    fun setNotificationsPreference(value: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Map the API response; any exception is reported as a lost connection
            val response = try {
                val apiResponse: Response<NotificationsPreference> =
                    repository.editRaftPreference(raft.pk.toString(), notificationPreference.pk, notifications_preference = value)
                if (apiResponse.isSuccessful) {
                    val body = apiResponse.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (apiResponse.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    val errorType = NetworkUtils.getErrorType(apiResponse.code(), apiResponse.errorBody()!!.charStream().readText())
                    RaftrResponse.Pair(errorType, apiResponse.code(), apiResponse.errorBody(), apiResponse.message())
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            when (response) {
                is RaftrResponse.Success -> _editRaftNotificationSettingState.postValue(
                    EditChatNotificationSettingState.OnEditPreferenceSuccess(response.data)
                )
                is RaftrResponse.Error -> handleError(response)
                is RaftrResponse.ErrorForbidden -> handleError(response)
                is RaftrResponse.Pair -> handleError(response)
                else -> {}
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * postValue lets observers see OnIdle whichever thread handles it.
     */
    fun setIdle() {
        viewModelScope.launch {
            _editRaftNotificationSettingState.postValue(EditChatNotificationSettingState.OnIdle)
        }
    }
}
