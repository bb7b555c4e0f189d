package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.PollOptionRest

/** The user takes back their vote in the poll [pollPk]; reading [myVote] needs the poll to hold one. */
class PollRemoveVoteClickedEvent(val pollPk: Long, private val vote: PollOptionRest?) {
    val myVote: PollOptionRest
        get() = vote!!
}
