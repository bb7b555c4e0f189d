package com.dorralia.raftr.api.entities.body

/** Request body that joins a community as a persona, with an access code where needed. */
data class JoinCommunityBody(
    val persona: String?,
    val code: String? = null
)
