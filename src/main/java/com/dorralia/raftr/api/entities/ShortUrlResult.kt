package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A shortened link made for sharing. */
data class ShortUrlResult(
    val pk: Int = 0,
    @SerializedName("absolute_url")
    val absoluteUrl: String = "",
    /** The short link itself. */
    val url: String? = null
) : Serializable
