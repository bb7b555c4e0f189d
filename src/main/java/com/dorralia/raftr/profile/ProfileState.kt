/*
 * Results the profile view model sends to its screen, one per finished request: counters, the
 * loaded profile, changes to raft membership, a welcome community, a user event and the user's
 * badges.
 */
package com.dorralia.raftr.profile

import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.userevent.model.UserEvent

sealed class ProfileState {
    class NotificationsCountReceived(val count: Int) : ProfileState()
    class ProfileLoaded(val profile: Profile) : ProfileState()
    class OnLeaveRaftSuccess(val raft: Raft) : ProfileState()
    class OnRequestToJoinRaft(val raft: Raft) : ProfileState()
    class OnCancelRequestToJoinRaft(val raft: Raft) : ProfileState()
    class OnJoinRaft(val raft: Raft) : ProfileState()
    class OnWelcomeCommunityReceived(val community: Community) : ProfileState()
    class OnUserEventReceived(val userEvent: UserEvent) : ProfileState()
    class OnRaftsCountReceived(val raftsCount: Int) : ProfileState()
    /**
     * [count] is read from the response's own count field, not taken from the size of [badges].
     */
    class OnUserBadgesReceived(val badges: List<Badge>, val count: Int) : ProfileState()
}
