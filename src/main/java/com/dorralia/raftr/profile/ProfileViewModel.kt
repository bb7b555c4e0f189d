/*
 * Runs each profile request in its own coroutine on viewModelScope. Each result becomes a
 * ProfileState sent through one channel, which the screen reads as profileFlow. The profile load
 * and the raft actions wrap their call in Loading and OnIdle through handleLoading. Community
 * details and raft-action failures go to handleError, while counters, badges and user events drop
 * failures without any state. Because the channel has no buffer, each send suspends until the
 * screen collects it, so the loading span includes that wait. Requesting and cancelling a join
 * change the passed Raft object in place before sending it back.
 */
package com.dorralia.raftr.profile

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.userevent.UserEventRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/** The own or another user's profile screen: profile, badges, raft membership and counters. */
class ProfileViewModel(
    private val userRepository: UserRepository,
    private val notificationsRepository: NotificationsRepository,
    private val userEventRepository: UserEventRepository,
    private val badgesRepository: BadgesRepository
) : BaseViewModel() {

    /**
     * A rendezvous channel: send waits for a receiver, and each state goes to only one collector
     * of profileFlow. A collector that starts later gets no earlier states.
     */
    private val profileChannel = Channel<ProfileState>()
    val profileFlow: Flow<ProfileState> = profileChannel.receiveAsFlow()

    fun markUserCacheExpired() = userRepository.markUserCacheExpired()

    /** The own profile, from the cache while it is fresh. */
    fun getProfile() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Each profile the flow emits becomes one ProfileLoaded. An upstream error is only
            // logged, and because catch ends the flow normally, loading still returns to idle.
            userRepository.fetchProfileWithCache()
                .catch { Timber.e(it) }
                .collect { profileChannel.send(ProfileState.ProfileLoaded(it)) }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun getCommunityDetails(communityId: Int) {
        viewModelScope.launch {
            // Any response other than Success, an empty success included, goes to handleError.
            when (val response = raftrCall { userRepository.fetchCommunityDetail(communityId) }) {
                is RaftrResponse.Success -> profileChannel.send(ProfileState.OnWelcomeCommunityReceived(response.data))
                else -> handleError(response)
            }
        }
    }

    fun sendUserEvent(event: String) {
        viewModelScope.launch {
            // The other two arguments are always null. A non-success response is dropped with no
            // state and no error.
            val response = raftrCall { userEventRepository.sendUserEvent(event, null, null) }
            if (response is RaftrResponse.Success) profileChannel.send(ProfileState.OnUserEventReceived(response.data))
        }
    }

    fun fetchNotificationsCount() {
        viewModelScope.launch {
            // No loading state here. Each count the flow emits is sent, and an upstream error is
            // only logged and ends collection.
            notificationsRepository.getNotificationsCountWithCache()
                .catch { Timber.e(it) }
                .collect { profileChannel.send(ProfileState.NotificationsCountReceived(it)) }
        }
    }

    /** How many rafts the user has joined: the total of a one-item page. */
    fun getJoinedRaftsCount(userPk: String) {
        viewModelScope.launch {
            // Only response.data.count is read; the rafts in the response are ignored.
            val response = raftrCall { rxResponse { RaftrApiService.getInstance().getUserRafts(userPk, 1, 1) } }
            if (response is RaftrResponse.Success) profileChannel.send(ProfileState.OnRaftsCountReceived(response.data.count))
        }
    }

    fun getUserBadges(userPk: String) {
        viewModelScope.launch {
            // A failure sends nothing, so the badges shown stay as they were.
            val response = raftrCall { badgesRepository.getUserBadges(userPk) }
            if (response is RaftrResponse.Success) {
                profileChannel.send(ProfileState.OnUserBadgesReceived(response.data.result, response.data.count))
            }
        }
    }

    fun joinRaft(raft: Raft) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Only Success sends OnJoinRaft, and it carries the raft from the response rather than
            // the passed one. EmptySuccess counts as an error here, unlike in leaveRaft.
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().joinRaft(raft.pk.toString()) } }) {
                is RaftrResponse.Success -> profileChannel.send(ProfileState.OnJoinRaft(response.data))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** After leaving, the raft is fetched again so the screen shows the new membership. */
    fun leaveRaft(raft: Raft) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Both Success and EmptySuccess count as having left.
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().leaveRaft(raft.pk.toString()) } }) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> {
                    // If the refetch fails, the passed raft is sent unchanged. The screen still
                    // gets OnLeaveRaftSuccess and the refetch error is not reported.
                    val refreshed = raftrCall { rxResponse { RaftrApiService.getInstance().getRaft(raft.pk) } }
                    profileChannel.send(ProfileState.OnLeaveRaftSuccess((refreshed as? RaftrResponse.Success)?.data ?: raft))
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun requestToJoinRaft(raft: Raft, message: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().requestJoinRaft(raft.pk.toString(), message) } }) {
                is RaftrResponse.Success -> {
                    // The passed Raft is changed in place: the new request's pk becomes its
                    // requestId and requestsCount goes up by one, e.g. 3 to 4. Every holder of
                    // this object sees the change.
                    raft.requestId = response.data.pk.toString()
                    raft.requestsCount++
                    profileChannel.send(ProfileState.OnRequestToJoinRaft(raft))
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun cancelRequestToJoinRaft(raft: Raft) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Uses the stored requestId. On Success or EmptySuccess it is set to null and
            // requestsCount drops by one, e.g. 4 to 3, undoing what requestToJoinRaft set on the
            // same object.
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().cancelJoinRaftRequest(raft.requestId) } }) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> {
                    raft.requestId = null
                    raft.requestsCount--
                    profileChannel.send(ProfileState.OnCancelRequestToJoinRaft(raft))
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
