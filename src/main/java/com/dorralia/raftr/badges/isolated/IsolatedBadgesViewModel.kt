/*
 * Loads the earned badges of either a chosen user or the current user and publishes them as states
 * through a channel read as a flow. Each getEarnedBadges call launches in viewModelScope, shows
 * loading, turns the repository's HTTP response into a RaftrResponse, sends only a successful
 * result, then returns to idle. Set userPk before the call to choose whose badges are fetched.
 */
package com.dorralia.raftr.badges.isolated

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ==========================================================================
 *  ViewModel shouldn't reference any view implementation class, such as AppCompatActivity or Fragment.
 * ==========================================================================
 */

class IsolatedBadgesViewModel(
    private val badgesRepository: BadgesRepository,
): BaseViewModel() {

    /**
     * Null selects the current user's badges; the value is read on each getEarnedBadges call.
     */
    var userPk: Int? = null

    private val isolatedBadgesChannel = Channel<IsolatedBadgesState>()
    /**
     * receiveAsFlow hands each state to only one collector, and send suspends until some collector
     * takes it.
     */
    val isolatedBadgesFlow: Flow<IsolatedBadgesState> = isolatedBadgesChannel.receiveAsFlow()

    fun getEarnedBadges() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // The try block yields a RaftrResponse, and any exception becomes the Error with code
            // 0 below.
            when (val response = try {
                // Another user's badges when a user is set, otherwise the current user's first page
                val apiResponse =
                    userPk?.let {
                        badgesRepository.getUserBadges(it.toString())
                    } ?: badgesRepository.getMyBadges(1)
                if (apiResponse.isSuccessful) {
                    val data = apiResponse.body()
                    // A successful response with no body gives EmptySuccess for 204 and an Error
                    // with code -999 for any other status.
                    if (data != null) {
                        RaftrResponse.Success(data)
                    } else if (apiResponse.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error(message ="Invalid response!", code= -999)
                    }
                } else {
                    // A non-success status is classified from its code and error body text.
                    RaftrResponse.Pair(
                        NetworkUtils.getErrorType(
                            apiResponse.code(),
                            apiResponse.errorBody()!!.charStream().readText()
                        ), apiResponse.code(), apiResponse.errorBody(), apiResponse.message()
                    )
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error(message = "No Internet", code = 0)
            }) {
                is RaftrResponse.Success -> {
                    // Only Success emits a state, so EmptySuccess, Error and Pair end with just
                    // the loading reset.
                    isolatedBadgesChannel.send(IsolatedBadgesState.OnEarnedBadgesReceived(response.data.result))
                }
                else -> {

                }
            }

            // Reached only after the send above completes, so the loading state stays until a
            // collector receives the badges.
            handleLoading(LoadingState.OnIdle)
        }
    }


}
