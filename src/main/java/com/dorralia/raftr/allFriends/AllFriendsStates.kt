/*
 * States the friends screen observes: idle, a first page, or a further page, each page with
 * whether more pages follow.
 */
package com.dorralia.raftr.allFriends

import com.dorralia.raftr.api.entities.Profile

sealed class AllFriendsStates {
    object OnIdle : AllFriendsStates()
    data class OnFetchProfilesList(val profiles: List<Profile>, val hasNext: Boolean) : AllFriendsStates()
    data class OnFetchNextProfilesList(val profiles: List<Profile>, val hasNext: Boolean) : AllFriendsStates()
}
