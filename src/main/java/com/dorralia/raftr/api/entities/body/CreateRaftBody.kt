package com.dorralia.raftr.api.entities.body

import com.dorralia.raftr.api.entities.Raft
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Request body that creates a raft; also kept while the creator invites its first members. */
data class CreateRaftBody(
    val description: String?,
    val rules: String?,
    @SerializedName("topic_id")
    val topicId: Int,
    @SerializedName("welcome_message")
    val welcomeMessage: String?,
    val category: Int?,
    val membership: Raft.MembershipType,
    @SerializedName("members_visible_non_members")
    val membersVisibleNonMembers: Boolean,
    @SerializedName("image_id")
    val imageId: Int?,
    @SerializedName("cover_id")
    val coverId: Int?,
    @SerializedName("visible_search_and_explore")
    val isVisibleSearchAndExplore: Boolean,
    val teaser: String?,
    val name: String?,
    @SerializedName("topic_category")
    val topicCategory: Int?,
    @SerializedName("messages_visible_non_members")
    val messagesVisibleNonMembers: Boolean,
    @SerializedName("posts_visible_non_members")
    val postsVisibleNonMembers: Boolean,
    @SerializedName("google_place_id")
    val googlePlaceId: String?
) : Serializable
