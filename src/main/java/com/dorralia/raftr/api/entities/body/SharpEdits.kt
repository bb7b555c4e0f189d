package com.dorralia.raftr.api.entities.body

/** The edits an image-CDN request applies. */
data class SharpEdits(val resize: SharpEditResize? = null)
