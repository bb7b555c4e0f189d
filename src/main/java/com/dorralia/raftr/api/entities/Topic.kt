package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A topic that rafts and posts are filed under. */
data class Topic(
    val pk: Int = 0,
    val name: String? = null,
    @SerializedName("icon_emoji")
    val iconEmoji: String? = null,
    val categories: List<Category> = emptyList()
) : Serializable {

    data class Category(val pk: Int = 0, val name: String? = null) : Serializable
}
