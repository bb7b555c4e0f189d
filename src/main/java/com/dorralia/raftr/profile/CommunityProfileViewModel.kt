/*
 * Loads the user's badge summary for a community profile and pushes the outcome to the UI as a
 * series of CommunityProfileState events. getMyBadges starts two repository requests, each wrapped
 * by safeApiCall so failures become RaftrResponse values rather than exceptions. It waits for
 * both, then emits the earned state, the in-progress state and finally a hide or empty state, in
 * that fixed order, through profileChannel. hasEarnedBadges keeps the last earned-list result for
 * callers that read it directly.
 */
package com.dorralia.raftr.profile

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import retrofit2.Response
import timber.log.Timber

class CommunityProfileViewModel(private val badgesRepository: BadgesRepository) : BaseViewModel() {

    companion object {
        private const val BADGES_LIMIT = 6
    }
    /**
     * With no buffer, each send suspends the launching coroutine until a collector of profileFlow
     * takes the event, and receiveAsFlow gives each event to only one collector, so events are not
     * replayed.
     */
    private val profileChannel = Channel<CommunityProfileState>()
    val profileFlow: Flow<CommunityProfileState>
        get() = profileChannel.receiveAsFlow()

    /**
     * Changes only when the earned-badges request succeeds; a failed request leaves the previous
     * value.
     */
    var hasEarnedBadges = false

    // Maps a repository call to a RaftrResponse; any exception other than cancellation is reported as "No Internet".
    private inline fun <T> safeApiCall(call: () -> Response<T>): RaftrResponse<T> {
        try {
            val response = call()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    return RaftrResponse.Success(body)
                }
                // A 2xx with no body counts as success only for 204; any other empty 2xx becomes
                // the -999 error.
                if (response.code() == 204) {
                    return RaftrResponse.EmptySuccess
                }
                return RaftrResponse.Error("Invalid response!", -999)
            }
            val errorType = NetworkUtils.getErrorType(response.code(), response.errorBody()!!.charStream().readText())
            return RaftrResponse.Pair(errorType, response.code(), response.errorBody(), response.message())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e)
            return RaftrResponse.Error("No Internet", 0)
        }
    }

    fun getMyBadges() {
        viewModelScope.launch {

            // Both requests start before either is awaited, so they run at the same time; the
            // order of the awaits does not change the order of emitted states.
            val badgesResponse = async {
                safeApiCall {
                    badgesRepository.getMyBadges(BADGES_LIMIT)
                }
            }

            val inProgressResponse = async {
                safeApiCall {
                    badgesRepository.getMyInProgressVisibleBadges(1)
                }
            }

            val response = badgesResponse.await()
            val responseInProgress = inProgressResponse.await()
            var earnedCount = 0
            var inProgressCount = 0
            var progress = 0

            when (response) {
                is RaftrResponse.Success -> {
                    hasEarnedBadges = response.data.result.isNotEmpty()
                    // Takes the reported count rather than the list size, so the checks below
                    // follow that count.
                    earnedCount = response.data.count
                    profileChannel.send(CommunityProfileState.OnEarnedBadgesReceived(response.data.result, response.data.count))
                }
                else -> {}
            }

            when (responseInProgress) {
                is RaftrResponse.Success -> {
                    // Only the first in-progress badge matters: inProgressCount is 0 or 1, and
                    // progress is that badge's progress.
                    inProgressCount = if (responseInProgress.data.result.isNotEmpty()) 1 else 0
                    progress = if (responseInProgress.data.result.isNotEmpty()) responseInProgress.data.result.first().progress else 0
                    profileChannel.send(CommunityProfileState.OnInProgressBadgesReceived(responseInProgress.data.result))
                }
                else -> {}
            }

            // Failed requests leave their counts at 0, so two failures end here. Example: earned
            // count 0 and an empty in-progress list gives OnHideBadges. Earned count 0 and one
            // in-progress badge at progress 0 gives OnEmptyBadges. Earned count 3 emits neither.
            if (earnedCount == 0 && inProgressCount == 0) {
                profileChannel.send(CommunityProfileState.OnHideBadges)
            } else if (earnedCount == 0 && progress <= 0) {
                profileChannel.send(CommunityProfileState.OnEmptyBadges)
            }
        }
    }
}
