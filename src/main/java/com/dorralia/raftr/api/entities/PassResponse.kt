package com.dorralia.raftr.api.entities

/** A wallet pass for the user: a token and the link that adds it to the wallet. */
data class PassResponse(
    val token: String? = null,
    val url: String? = null
)
