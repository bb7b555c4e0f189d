package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body that mutes all notifications until the given timestamp. */
data class MuteAllNotificationsData(
    @SerializedName("muted_until")
    val mutedUntil: String?
)
