package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body that attaches an announcement to an existing post. */
data class SharePostAnnouncementBody(
    @SerializedName("post_id")
    val postId: String,
    val text: String,
    @SerializedName("notification_date")
    val notificationDate: String,
    @SerializedName("online_users_only")
    val onlineUsersOnly: Boolean?,
    @SerializedName("recipients_ids")
    val recipientsIds: List<String>?,
    @SerializedName("tags_ids")
    val tagsIds: List<String>?
)
