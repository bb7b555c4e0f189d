package com.dorralia.raftr.api.entities.chat

import com.dorralia.raftr.api.entities.Profile
import java.io.Serializable

/** A direct conversation with a user, as found when checking for an existing one. */
data class ChatProfile(
    val pk: Int = 0,
    val user: Profile? = null
) : Serializable
