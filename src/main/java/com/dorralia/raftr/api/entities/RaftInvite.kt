package com.dorralia.raftr.api.entities

import java.io.Serializable

/** An invitation of the user to a raft. */
data class RaftInvite(
    val pk: Int = 0
) : Serializable
