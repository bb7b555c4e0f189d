package com.dorralia.raftr.api.entities

import java.io.Serializable

/** The privacy choices made for a new raft. */
data class RaftPrivacy(
    val membership: Raft.MembershipType,
    val membersVisibleNonMembers: Boolean,
    val isVisibleSearchAndExplore: Boolean,
    val messagesVisibleNonMembers: Boolean,
    val postsVisibleNonMembers: Boolean
) : Serializable
