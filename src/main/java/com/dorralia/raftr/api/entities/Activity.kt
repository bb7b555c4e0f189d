package com.dorralia.raftr.api.entities

import java.io.Serializable

/** One entry of a user's activity feed. */
data class Activity(
    val pk: Int = 0,
    val text: String? = null,
    val created: String? = null,
    val post: Post? = null
) : Serializable
