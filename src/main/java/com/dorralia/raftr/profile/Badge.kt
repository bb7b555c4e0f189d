package com.dorralia.raftr.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A badge, earned or in progress ([progress] in percent), shown on profiles. */
data class Badge(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("image") val image: String? = null,
    @SerializedName("hidden") val hidden: Boolean? = null,
    @SerializedName("allow_linkedin_export") val allowLinkedInExport: Boolean? = null,
    @SerializedName("progress") val progress: Int = 0
) : Serializable
