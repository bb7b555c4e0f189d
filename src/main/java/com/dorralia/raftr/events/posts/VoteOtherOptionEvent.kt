/*
 * Bundles a non-null author Profile and Poll with a nullable list of pending PollOptionRest
 * entries and a nullable Raft.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft

class VoteOtherOptionEvent(
    val author: Profile,
    val poll: Poll,
    val pendingOptions: List<PollOptionRest>?,
    val raft: Raft?,
)
