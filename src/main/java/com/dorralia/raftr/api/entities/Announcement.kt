package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A push announcement attached to a post: sent to the whole audience, or to the given profiles
 * and tags, at notificationDate.
 */
data class Announcement(
    val text: String? = null
) : Serializable {
    var pk: Int = 0
    var post: Post = Post()
    @SerializedName("notification_date")
    var notificationDate: String? = null
    @SerializedName("online_users_only")
    var onlineUsersOnly: Boolean? = null
    @SerializedName("recipients_ids")
    var recipientsIds: List<String>? = null
    @SerializedName("tags_ids")
    var tagsIds: List<String>? = null
}
