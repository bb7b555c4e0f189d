package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body naming the member to promote, demote or remove. */
data class HandleMemberBody(
    @SerializedName("user_id")
    val userId: String
)
