/*
 * The states the follow-users view model sends to its screen: the first list of suggestions, a
 * further page, or the server's profile after a follow or unfollow.
 */
package com.dorralia.raftr.onboarding.followusers

import com.dorralia.raftr.api.entities.Profile

sealed class OnboardingFollowUsersState {
    object OnIdle : OnboardingFollowUsersState()
    data class OnUsersReceived(val users: List<Profile>) : OnboardingFollowUsersState()
    data class OnUsersPageReceived(val users: List<Profile>) : OnboardingFollowUsersState()
    data class OnUserFollowed(val user: Profile) : OnboardingFollowUsersState()
    data class OnUserUnfollowed(val user: Profile) : OnboardingFollowUsersState()
}
