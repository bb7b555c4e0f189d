package com.dorralia.raftr.userevent.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A milestone the app reports to the backend, optionally about a raft or a channel. The answer's
 * [extraInfo] says whether the milestone earned a badge.
 */
data class UserEvent(
    val event: String,
    @SerializedName("extra_info") val extraInfo: ExtraInfo? = null,
    @SerializedName("raft_id") val raftId: Int? = null,
    @SerializedName("chatroom_id") val chatroomId: Int? = null
) : Serializable {

    data class ExtraInfo(@SerializedName("is_awarded") val isAwarded: Boolean = false) : Serializable
}
