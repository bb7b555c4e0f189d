package com.dorralia.raftr.requestToJoin

import com.google.gson.annotations.SerializedName

/** A request to join a community from someone who cannot sign up to it directly. */
data class ExternalJoinRequestBody(
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("message") val message: String? = null
)
