package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A campus system linked to the community; [type] is "LMS", "ADV", "SIS" or "FIN". */
data class AppConnection(
    @SerializedName("app_id") val appId: String = "",
    @SerializedName("type") val type: String? = null,
    @SerializedName("name") val name: String? = null
) : Serializable
