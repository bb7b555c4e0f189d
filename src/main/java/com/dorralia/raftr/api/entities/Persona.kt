package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A role a user joins a community as. */
data class Persona(
    val pk: Int = 0,
    val name: String? = null
) : Serializable
