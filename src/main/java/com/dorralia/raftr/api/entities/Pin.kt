package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A post pinned to a raft's front page, with an optional note. */
data class Pin(
    val pk: Int? = null,
    @SerializedName("raft_id")
    val raftId: Int? = null,
    val comment: String? = null,
    /** Who wrote the pin's note. */
    val user: Profile = Profile()
) : Serializable
