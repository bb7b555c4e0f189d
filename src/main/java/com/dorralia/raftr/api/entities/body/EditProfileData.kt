package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body of a profile edit; only the fields set are sent. */
class EditProfileData(
    @SerializedName("first_name")
    var firstName: String? = null,
    @SerializedName("last_name")
    var lastName: String? = null,
    @SerializedName("class_year")
    var classYear: String? = null
) {
    var bio: String? = null
    @SerializedName("image_id")
    var imageId: Int? = null
    @SerializedName("hide_sensitive_content")
    var isHideSensitiveContent: Boolean? = null
    @SerializedName("student_id")
    var studentID: String? = null
}
