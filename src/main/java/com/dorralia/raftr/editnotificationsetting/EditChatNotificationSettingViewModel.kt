/*
 * Sends edits of a room's notification preference to the repository and publishes the outcome as
 * LiveData state. Callers must assign room and notificationPreference before either edit call,
 * because both requests read them. Each edit launches in viewModelScope and marks loading. It then
 * maps the HTTP result into a RaftrResponse and either posts OnEditPreferenceSuccess or hands the
 * error to handleError, returning to idle afterwards. setIdle resets the observed state to OnIdle.
 */
package com.dorralia.raftr.editnotificationsetting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlinx.coroutines.launch
import timber.log.Timber

class EditChatNotificationSettingViewModel(
    private val repository: EditChatNotificationSettingRepository
) : BaseViewModel() {
    /**
     * Only the read-only view below is exposed, so state changes come from this class alone.
     */
    private val _editChatNotificationSettingState =
        MutableLiveData<EditChatNotificationSettingState>()
    val editChatNotificationSettingStates: LiveData<EditChatNotificationSettingState>
        get() = _editChatNotificationSettingState

    /**
     * Reading either field before assignment throws UninitializedPropertyAccessException inside
     * the try block, which the catch turns into the "No Internet" error.
     */
    lateinit var notificationPreference: NotificationsPreference
    lateinit var room: Room

    fun muteNotifications(mutedUntil: String?) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // A null mute time becomes an empty string, so the request always carries a fourth
            // argument.
            val mutedUntilValue = mutedUntil ?: ""
            when (
                val response =
                    try {
                        // The room pk goes as text, and the value 1 is what this method always
                        // sends as the setting.
                        val result = repository.editChannelPreference(
                            room.pk.toString(),
                            notificationPreference.pk,
                            1,
                            mutedUntilValue
                        )
                        // A success with a body becomes Success, and 204 without a body becomes
                        // EmptySuccess; any other empty success is reported as Error with code
                        // -999.
                        if (result.isSuccessful) {
                            val body = result.body()
                            if (body != null) {
                                RaftrResponse.Success(body)
                            } else if (result.code() == 204) {
                                // Successful response without content
                                RaftrResponse.EmptySuccess
                            } else {
                                RaftrResponse.Error("Invalid response!", -999)
                            }
                        } else {
                            // For a non-success status, the error body text is read to choose the
                            // error type, and the status code, error body and message are passed
                            // along as well.
                            RaftrResponse.Pair(
                                NetworkUtils.getErrorType(
                                    result.code(),
                                    result.errorBody()!!.charStream().readText()
                                ),
                                result.code(),
                                result.errorBody(),
                                result.message()
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception raised in the block, not only a network failure, ends up
                        // as Error with code 0.
                        Timber.e(e)
                        RaftrResponse.Error("No Internet", 0)
                    }
            ) {
                is RaftrResponse.Success -> {
                    // The body is cast to NotificationsPreference, which throws if the repository
                    // returns another type; postValue lets the update come from the coroutine
                    // without touching the main thread directly.
                    _editChatNotificationSettingState.postValue(
                        EditChatNotificationSettingState.OnEditPreferenceSuccess(
                            response.data as NotificationsPreference
                        )
                    )
                }
                is RaftrResponse.Error -> handleError(response)
                is RaftrResponse.ErrorForbidden -> handleError(response)
                is RaftrResponse.Pair -> handleError(response)
                else -> {}
            }
            // Idle is set after every outcome, including EmptySuccess, which posts no new state
            // and leaves the observer on its last value.
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Follows the same flow as muteNotifications but calls the repository with only three
     * arguments, passing the given value and no mute time.
     */
    fun setNotificationsPreference(value: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (
                val response =
                    try {
                        val result = repository.editChannelPreference(
                            room.pk.toString(),
                            notificationPreference.pk,
                            value
                        )
                        if (result.isSuccessful) {
                            val body = result.body()
                            if (body != null) {
                                RaftrResponse.Success(body)
                            } else if (result.code() == 204) {
                                // Successful response without content
                                RaftrResponse.EmptySuccess
                            } else {
                                RaftrResponse.Error("Invalid response!", -999)
                            }
                        } else {
                            RaftrResponse.Pair(
                                NetworkUtils.getErrorType(
                                    result.code(),
                                    result.errorBody()!!.charStream().readText()
                                ),
                                result.code(),
                                result.errorBody(),
                                result.message()
                            )
                        }
                    } catch (e: Exception) {
                        Timber.e(e)
                        RaftrResponse.Error("No Internet", 0)
                    }
            ) {
                is RaftrResponse.Success -> {
                    // Observers get the preference the server returned; the notificationPreference
                    // field itself is not updated here.
                    _editChatNotificationSettingState.postValue(
                        EditChatNotificationSettingState.OnEditPreferenceSuccess(
                            response.data as NotificationsPreference
                        )
                    )
                }
                is RaftrResponse.Error -> handleError(response)
                is RaftrResponse.ErrorForbidden -> handleError(response)
                is RaftrResponse.Pair -> handleError(response)
                else -> {}
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Replacing the last state with OnIdle means an observer that attaches later does not receive
     * the earlier success again.
     */
    fun setIdle() {
        viewModelScope.launch {
            _editChatNotificationSettingState.postValue(EditChatNotificationSettingState.OnIdle)
        }
    }
}
