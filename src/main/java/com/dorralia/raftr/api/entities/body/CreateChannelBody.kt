package com.dorralia.raftr.api.entities.body

import com.dorralia.raftr.api.entities.Topic
import com.google.gson.annotations.SerializedName

/** Request body that creates or edits a chat channel. */
data class CreateChannelBody(
    @SerializedName("name")
    val roomName: String?,
    @SerializedName("raft_id")
    val raftId: Int?,
    val description: String?,
    @SerializedName("privacy_level")
    val privacyLevel: Int,
    val avatar: Int?,
    val topic: Topic?
)
