package com.dorralia.raftr.api.entities

import java.io.Serializable

/** One reaction group on a post or comment: its emojis and how many reacted. */
data class Reaction(
    val group: String = "",
    val emojis: List<String> = emptyList(),
    val count: Int = 0
) : Serializable
