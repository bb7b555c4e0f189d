/*
 * One-shot poll results: the pending custom options, or that an approve, delete, vote or vote
 * removal succeeded.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.entities.PollOptionRest

sealed class PollViewState {
    data class OnNotApprovedOptionsReceived(val options: List<PollOptionRest>) : PollViewState()
    object PollOptionApproved : PollViewState()
    object PollOptionDeleted : PollViewState()
    object PollVoteSent : PollViewState()
    object PollVoteRemoved : PollViewState()
}
