package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body that registers or removes a push token for this app. */
data class FcmTokenBody(
    val token: String?,
    @SerializedName("bundle_id")
    val bundleId: String?
)
