package com.dorralia.raftr.checkin

import com.dorralia.raftr.api.entities.Profile

/**
 * States of the two check-in lists. Not sealed: each list's screen handles only its own states in
 * a non-exhaustive `when`.
 */
abstract class CheckInMembersState {
    class CheckInPendingMembers(val members: List<Profile>) : CheckInMembersState()
    class CheckInPendingMembersPage(val members: List<Profile>) : CheckInMembersState()
    class MembersCheckInSuccess(val members: List<Profile>) : CheckInMembersState()
    class CheckedInMembers(val members: List<Profile>) : CheckInMembersState()
    class CheckedInMembersPage(val members: List<Profile>) : CheckInMembersState()
    object MembersCheckInRemovedSuccess : CheckInMembersState()
}
