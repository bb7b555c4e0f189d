package com.dorralia.raftr.notifications

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A notification filter entry; a null [category] stands for "muted" in the filter list. */
data class NotificationCategory(
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("category")
    val category: String? = null
) : Serializable {

    enum class Category(val value: String) {
        ANNOUNCEMENTS("announcements"),
        RAFT_UPDATES("raft_updates"),
        CONTENT_INTERACTIONS("content_interactions"),
        PEOPLE_INTERACTIONS("people_interactions")
    }
}
