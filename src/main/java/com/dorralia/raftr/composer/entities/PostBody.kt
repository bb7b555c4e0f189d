package com.dorralia.raftr.composer.entities

import com.dorralia.raftr.api.entities.Announcement
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The body that creates a post; it travels between the composer screens as a Serializable. */
data class PostBody(
    @SerializedName("raft_id") var raftId: Int? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("text") var text: String? = null
) : Serializable {
    @SerializedName("published_timestamp")
    var publishedTimestamp: String? = null
    @SerializedName("announcements")
    var announcements: ArrayList<Announcement>? = null

    /** The chat room of an event posted in a channel instead of a raft. */
    @SerializedName("chatroom_id") var chatroomId: Long? = null
    /** The alias the post is published as, when one is chosen. */
    @SerializedName("alias_id") var aliasId: Int? = null
    @SerializedName("topic_ids") var topicIds: ArrayList<Int>? = null
    @SerializedName("crossposted_raft_ids") var crosspostedRaftIds: ArrayList<Int>? = null
    @SerializedName("image_ids") var imageIds: ArrayList<Int>? = null
    @SerializedName("video_id") var videoId: Int? = null
    @SerializedName("attachment_ids") var attachmentIds: ArrayList<Int>? = null
    @SerializedName("repost_id") var repostId: Int? = null
    @SerializedName("contentlist_id") var contentListId: Int? = null
    /** Set on events only; an event body is never passed in an Intent. */
    @SerializedName("event") var event: EventBody? = null
    /** Set on polls only: question options, end date, reminder and voter settings. */
    @SerializedName("poll") var poll: HashMap<String, Any?>? = null
    /** Edits of a recurring event: also apply to the series the event belongs to. */
    @SerializedName("edit_parent_recurrence") var editParentRecurrence: Boolean? = null
}
