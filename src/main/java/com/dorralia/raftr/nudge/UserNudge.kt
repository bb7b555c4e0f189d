package com.dorralia.raftr.nudge

import com.dorralia.raftr.api.entities.profile.Community
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A hint the server has pending for the user; [title] names its kind (see [NudgeData]). */
data class UserNudge(
    val pk: Int = 0,
    val title: String? = null,
    /** The community a community-switcher nudge is about. */
    @SerializedName("extra_info") val extraInfo: Community? = null
) : Serializable
