package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName

/** Request body that approves a pending poll option. */
data class ApprovePollOptionBody(
    @SerializedName("is_approved")
    val isApproved: Boolean = true
)
