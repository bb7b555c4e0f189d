/*
 * States sent to the voters screen: idle, the first page of voters, or a later page to append.
 */
package com.dorralia.raftr.chat.polls

import com.dorralia.raftr.api.entities.Profile

sealed class ChatPollVotesState {
    object OnIdle : ChatPollVotesState()
    data class OnFirstUserPageReceived(val users: List<Profile>) : ChatPollVotesState()
    data class OnUsersPageReceived(val users: List<Profile>) : ChatPollVotesState()
}
