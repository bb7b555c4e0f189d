package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A chat message that carries a post (an event or a poll) shared in a room. */
data class ChatMessageLike(
    val pk: Int = 0,
    val author: Profile? = null,
    val post: Post? = null
) : Serializable
