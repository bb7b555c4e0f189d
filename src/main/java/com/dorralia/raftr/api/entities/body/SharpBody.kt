package com.dorralia.raftr.api.entities.body

/** An image-CDN request: the source image and its edits. */
data class SharpBody(
    val key: String?,
    val edits: SharpEdits?
)
