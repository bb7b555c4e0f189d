package com.dorralia.raftr.api.entities.chat

import com.dorralia.raftr.api.entities.Profile
import java.io.Serializable

/** The newest message of a chat room, as shown in room lists. */
data class LastMessage(
    val pk: Int = 0,
    val text: String? = null,
    val created: String? = null,
    val author: Profile? = null
) : Serializable
