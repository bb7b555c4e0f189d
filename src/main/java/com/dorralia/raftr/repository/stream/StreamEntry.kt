package com.dorralia.raftr.repository.stream

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.google.gson.annotations.SerializedName
import java.util.Date

/** One line of the user's activity stream: the latest post or message of a raft or channel. */
data class StreamEntry(
    @SerializedName("raft") val raft: Raft? = null,
    @SerializedName("chatroom") val chatroom: Room? = null,
    @SerializedName("post") val post: Post? = null,
    @SerializedName("chatmessage") val chatmessage: MessageDetail? = null,
    @SerializedName("viewed") val viewed: Boolean = false,
    @SerializedName("timestamp") val timestamp: Date? = null
)
