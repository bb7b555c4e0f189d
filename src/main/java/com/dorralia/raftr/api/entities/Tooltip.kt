package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A one-time hint shown to a user until marked viewed. */
data class Tooltip(
    val pk: Int = 0,
    val shortname: String? = null,
    val title: String? = null,
    val text: String? = null,
    /** Hex digits without the leading '#', such as "RRGGBB". */
    @SerializedName("background_color")
    val backgroundColor: String? = null
) : Serializable
