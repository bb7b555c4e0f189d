package com.dorralia.raftr.api.entities.body.editraft

import com.google.gson.annotations.SerializedName

/** Request body that sets a raft's topic. */
data class EditRaftTopicBody(
    @SerializedName("topic_id")
    val topicId: String?
)
