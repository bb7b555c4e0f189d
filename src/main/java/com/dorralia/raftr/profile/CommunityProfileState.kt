/*
 * Earned, in-progress, empty or hidden badges states for a community profile; the earned state
 * also carries a separate count.
 */
package com.dorralia.raftr.profile

sealed class CommunityProfileState {
    class OnEarnedBadgesReceived(val badges: List<Badge>, val count: Int) : CommunityProfileState()
    class OnInProgressBadgesReceived(val badges: List<Badge>) : CommunityProfileState()
    object OnEmptyBadges : CommunityProfileState()
    object OnHideBadges : CommunityProfileState()
}
