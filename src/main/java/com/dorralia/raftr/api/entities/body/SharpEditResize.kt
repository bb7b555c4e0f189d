package com.dorralia.raftr.api.entities.body

/** Resize step of an image-CDN request; without a height the aspect ratio is kept. */
data class SharpEditResize(
    val width: Int,
    val height: Int? = null,
    val fit: String = "cover"
)
