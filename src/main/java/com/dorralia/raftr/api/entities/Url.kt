package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A link found in a text, with its expanded target and preview data. */
data class Url(
    val url: String? = null,
    @SerializedName("expanded_url")
    val expandedUrl: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    @SerializedName("site_name")
    val siteName: String? = null
) : Serializable
