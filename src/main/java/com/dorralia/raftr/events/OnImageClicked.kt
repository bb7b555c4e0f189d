package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.ImageResponse

/**
 * Either a list of images with the selected index, or a single image url.
 */
class OnImageClicked(
    val images: List<ImageResponse>?,
    val url: String,
    val selectedIndex: Int,
    val type: String
) {

    constructor(images: List<ImageResponse>?, position: Int, mimeType: String) :
        this(images, "", position, mimeType)

    constructor(images: List<ImageResponse>?, mimeType: String) : this(images, "", 0, mimeType)

    constructor(url: String, mimeType: String) : this(null, url, 0, mimeType)
}
