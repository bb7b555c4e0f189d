package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.PollOptionRest

class PollRemoveVoteClickedEvent(val pollPk: Long, val myVote: PollOptionRest?)
