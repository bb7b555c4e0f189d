package com.dorralia.raftr.api.entities.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A phone number on a user's profile. */
data class Phone(
    var pk: Int = 0,
    var number: String = "",
    var type: String = "",
    @SerializedName("show_on_profile")
    var isShowOnProfile: Boolean = false,
    @SerializedName("accept_announcements")
    var isAcceptAnnouncements: Boolean = false,
    @SerializedName("verified")
    var isVerified: Boolean = false,
    @SerializedName("created_by_admin")
    var isCreatedByAdmin: Boolean = false,
    @SerializedName("hide_on_communities_ids")
    var hideOnCommunitiesIds: List<Int> = emptyList()
) : Serializable
