package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A request to join a raft. */
data class RaftRequest(
    val pk: Int = 0,
    val user: Profile? = null,
    val raft: Raft? = null,
    val message: String? = null
) : Serializable
