package com.dorralia.raftr.activities

import android.net.Uri
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Url
import com.dorralia.raftr.api.entities.VideoResponse
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One chat message of a channel or a direct conversation. A message still being sent carries a
 * local pk and its picked media in [attachedMedia].
 */
data class MessageDetail(
    val pk: Int = 0,
    var text: String? = null,
    val author: Profile? = null,
    val recipient: Profile? = null,
    @SerializedName("chatroom_id") val chatRoomPk: String? = null,
    val timestamp: String? = null,
    @SerializedName("is_mine") val isMine: Boolean = false,
    @SerializedName("is_read") var isRead: Boolean? = null,
    var bookmark: Boolean = false,
    var deleted: Boolean = false,
    var edited: Boolean = false,
    val images: List<ImageResponse>? = null,
    val video: VideoResponse? = null,
    val attachments: List<Attachment>? = null,
    val urls: List<Url?>? = null,
    val post: Post? = null,
    var poll: Poll? = null,
    @SerializedName("quote_message") val quoteMessage: MessageDetail? = null,
    @SerializedName("pending_responses") val pendingResponses: MutableList<PollOptionRest>? = null,
    var reactions: MutableList<Reaction> = mutableListOf(),
    @SerializedName("reactions_group_count") var reactionsGroupCount: Int = 0,
    @SerializedName("has_default_reaction") var hasDefaultReaction: Boolean = false,
    @SerializedName("integration_content") val integrationContent: String? = null,
) : Serializable {

    /** Media picked for a message not yet sent: each uri with whether it is an image. */
    @Transient
    var attachedMedia: MutableList<Pair<Uri, Boolean>>? = null
}
