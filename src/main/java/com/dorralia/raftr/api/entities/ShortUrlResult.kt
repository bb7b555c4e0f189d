package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A shortened link made for sharing. */
data class ShortUrlResult(
    val pk: Int = 0,
    /** The short link itself, as shared. */
    @SerializedName("absolute_url")
    val absoluteUrl: String = "",
    /** Where the short link leads. */
    val url: String? = null
) : Serializable
