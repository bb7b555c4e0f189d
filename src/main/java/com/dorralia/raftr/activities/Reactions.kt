package com.dorralia.raftr.activities

import com.dorralia.raftr.api.entities.Reaction
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The reaction state of a post, as answered after reacting to it or taking a reaction back. */
data class Reactions(
    val reactions: List<Reaction> = emptyList(),
    @SerializedName("reactions_user_count") val reactionsUserCount: Int = 0,
    @SerializedName("reactions_group_count") val reactionsGroupCount: Int = 0,
    @SerializedName("has_default_reaction") val hasDefaultReaction: Boolean = false
) : Serializable
