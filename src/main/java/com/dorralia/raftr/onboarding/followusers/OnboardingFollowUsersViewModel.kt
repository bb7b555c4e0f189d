/*
 * Loads suggested people for onboarding and follows or unfollows them through the repository,
 * sending each outcome as a state on one channel. The first load shows loading and errors through
 * the base view model. Next pages are requested only while the repository reports more users. A
 * flag ensures that only one page request runs at a time.
 */
package com.dorralia.raftr.onboarding.followusers

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** The onboarding step that suggests people to follow, page by page. */
class OnboardingFollowUsersViewModel(private val repository: OnboardingFollowUsersRepository) : BaseViewModel() {

    /**
     * With UNLIMITED capacity, send never suspends, so states queue until they are collected.
     * Through receiveAsFlow, each state reaches only one collector.
     */
    private val states = Channel<OnboardingFollowUsersState>(Channel.UNLIMITED)
    val viewState: Flow<OnboardingFollowUsersState> = states.receiveAsFlow()

    /**
     * This flag is read and written only from viewModelScope on the main thread, so a plain var is
     * enough.
     */
    private var loadingPage = false

    fun getUsersForOnboarding() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getUsersForOnboarding() }) {
                is RaftrResponse.Success -> states.send(OnboardingFollowUsersState.OnUsersReceived(response.data.result))
                else -> handleError(response)
            }
            // This line is reached after both success and error, so the loading indicator always
            // ends.
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** Asks for the next page unless one is on its way or there are no more. */
    fun getUsersForOnboardingNextPage() {
        if (loadingPage || !repository.hasMoreUsers) return
        loadingPage = true
        // A failed page sends nothing and shows no error. Resetting the flag afterwards lets the
        // next scroll retry.
        viewModelScope.launch {
            (raftrCall { repository.getUsersForOnboardingNextPage() } as? RaftrResponse.Success)?.let {
                states.send(OnboardingFollowUsersState.OnUsersPageReceived(it.data.result))
            }
            loadingPage = false
        }
    }

    fun followUser(user: Profile) {
        viewModelScope.launch {
            // The state carries the profile the server returned, with its new follow state, rather
            // than the profile passed in.
            when (val response = raftrCall { repository.followUser(user.pk.toString()) }) {
                is RaftrResponse.Success -> states.send(OnboardingFollowUsersState.OnUserFollowed(response.data))
                else -> handleError(response)
            }
        }
    }

    fun unfollowUser(user: Profile) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.unfollowUser(user.pk.toString()) }) {
                is RaftrResponse.Success -> states.send(OnboardingFollowUsersState.OnUserUnfollowed(response.data))
                else -> handleError(response)
            }
        }
    }
}
