package com.dorralia.raftr.api

import com.google.gson.annotations.SerializedName

/** The field errors of a rejected sign-up. */
data class SignUpErrorResponse(
    @SerializedName("first_name") val firstNameErrors: List<String>? = null,
    @SerializedName("last_name") val lastNameErrors: List<String>? = null,
    @SerializedName("name") val nameErrors: List<String>? = null
)
