package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body that creates a text post in a raft. */
data class CreatePostBody(
    @SerializedName("raft_id")
    val raftId: Int?
) {
    var text: String? = null
}
