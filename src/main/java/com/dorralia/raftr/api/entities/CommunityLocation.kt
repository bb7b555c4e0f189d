package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A location suggested within a community. */
data class CommunityLocation(
    val id: String = "",
    val location: Location = Location(),
    val name: String? = null
) : Serializable
