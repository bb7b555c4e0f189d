package com.dorralia.raftr.api.entities.body

/** Request body that deletes the account from the given communities. */
data class DeleteBody(
    val communities: List<Int>,
    val reason: String? = null
)
