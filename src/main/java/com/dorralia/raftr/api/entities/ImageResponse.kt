package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An uploaded image as the backend returns it. */
data class ImageResponse @JvmOverloads constructor(
    var url: String = "",
    val pk: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    @SerializedName("is_default")
    val isDefault: Boolean = false
) : Serializable
