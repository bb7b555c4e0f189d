package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName

/** Request body that signs up a new user in a community. */
data class SignUpData(
    @SerializedName("first_name")
    val firstName: String?,
    @SerializedName("last_name")
    val lastName: String?,
    @SerializedName("class_year")
    val classYear: String?,
    val email: String?,
    val password: String?,
    @SerializedName("registration_code")
    val registrationCode: String?,
    val community: Int
) {
    var persona: Int? = null
    var phone: String? = null
}
