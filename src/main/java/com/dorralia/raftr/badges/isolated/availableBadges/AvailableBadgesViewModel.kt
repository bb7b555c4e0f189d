/*
 * Fetches the current user's in-progress badges, first page or next page, and turns each HTTP
 * result into a RaftrResponse. Each call runs in viewModelScope and sets the loading state to
 * Loading before the request and OnIdle after it. Only a successful response with a body reaches
 * the UI, as an OnAvailableBadgesReceived event sent through a private channel. The UI reads that
 * channel through availableBadgesFlow.
 */
package com.dorralia.raftr.badges.isolated.availableBadges

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import timber.log.Timber

class AvailableBadgesViewModel(
    private val badgesRepository: BadgesRepository
) : BaseViewModel() {

    /**
     * This is a rendezvous channel with no buffer, so each send waits until a collector takes the
     * event.
     */
    private val availableBadgesChannel = Channel<AvailableBadgesState>()
    /**
     * Each read returns a new flow over the same channel, so every event goes to only one
     * collector.
     */
    val availableBadgesFlow: Flow<AvailableBadgesState>
        get() = availableBadgesChannel.receiveAsFlow()

    fun getMyInProgressBadges() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Maps the HTTP response to a RaftrResponse; any exception is reported as a connectivity error
            val response = try {
                val result = badgesRepository.getMyInProgressBadges()
                if (result.isSuccessful) {
                    val body = result.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (result.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    // The error body is read to text here so that getErrorType can classify the
                    // failure by both the status code and the body content.
                    val errorType = NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText())
                    RaftrResponse.Pair(errorType, result.code(), result.errorBody(), result.message())
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            // EmptySuccess, Error and Pair results send nothing, so in those cases the UI only
            // sees the loading state return to idle.
            if (response is RaftrResponse.Success) {
                availableBadgesChannel.send(AvailableBadgesState.OnAvailableBadgesReceived(response.data.result))
            }
            // Because the send above waits for a collector, OnIdle is only set after the UI has
            // received the badges.
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun getMyInProgressBadgesNextPage() {
        // When the repository reports no more pages, this returns before launching, so the loading
        // state is not changed at all.
        if (!badgesRepository.hasMoreMyBadges) return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Maps the HTTP response to a RaftrResponse; any exception is reported as a connectivity error
            val response = try {
                val result = badgesRepository.getMyInProgressBadgesNextPage()
                if (result.isSuccessful) {
                    val body = result.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (result.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    val errorType = NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText())
                    RaftrResponse.Pair(errorType, result.code(), result.errorBody(), result.message())
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            if (response is RaftrResponse.Success) {
                availableBadgesChannel.send(AvailableBadgesState.OnAvailableBadgesReceived(response.data.result))
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
