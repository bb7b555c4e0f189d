package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A member tag an announcement can be sent to. */
data class Tag(
    val pk: Int = 0,
    val name: String? = null
) : Serializable
