package com.dorralia.raftr.api.entities

/** The answer to a request to send a raft's pending product email. */
data class PendingProductEmailResponse(val message: String? = null)
