package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A group of notification settings, told apart by its uid ("messages", "essential", ...). */
data class PreferencesCategory(
    val pk: Int = 0,
    val uid: String = "",
    val name: String? = null,
    val description: String? = null
) : Serializable
