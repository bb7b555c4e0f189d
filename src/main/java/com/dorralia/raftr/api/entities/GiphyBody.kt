package com.dorralia.raftr.api.entities

/** Request body that stores a GIF by its url as an uploaded image. */
data class GiphyBody(val url: String)
