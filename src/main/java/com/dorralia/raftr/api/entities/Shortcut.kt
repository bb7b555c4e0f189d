package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A link tile shown in mixed content. */
data class Shortcut(
    val title: String? = null,
    val image: ImageResponse = ImageResponse(),
    val url: String? = null
) : Serializable
