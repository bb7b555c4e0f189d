package com.dorralia.raftr.api.entities

import java.io.Serializable

/** One page of members of a raft or room. */
data class MembersResult(
    val count: Int = 0,
    val links: Links = Links(),
    val result: List<Profile> = emptyList()
) : Serializable {

    data class Links(val next: String? = null) : Serializable
}
