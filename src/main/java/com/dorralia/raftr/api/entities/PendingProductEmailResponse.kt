package com.dorralia.raftr.api.entities

/** The answer to a request to send a raft's pending product email, shown as a dialog. */
data class PendingProductEmailResponse(
    val message: String? = null,
    val title: String? = null,
    val text: String? = null
)
