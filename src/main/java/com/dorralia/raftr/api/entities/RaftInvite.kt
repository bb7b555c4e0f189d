package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An invitation of the user to a raft. */
data class RaftInvite(
    val pk: Int = 0,
    @SerializedName("invited_by")
    val invitedBy: Profile? = null
) : Serializable
