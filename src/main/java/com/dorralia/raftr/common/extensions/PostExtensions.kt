/*
 * Labels a post's media. A video overrides images, two or more images give MULTIPLE_IMAGES, and no
 * media gives NONE.
 */
package com.dorralia.raftr.common.extensions

import com.dorralia.raftr.api.entities.Post

fun Post.mediaType(): String {
    var result = ""
    images?.let {
        if(it.isNotEmpty()) {
            result = if(it.size > 1) { "MULTIPLE_IMAGES" } else { "IMAGE" }
        }
    }
    video?.let {
        result = "VIDEO"
    }
    return result.ifEmpty { "NONE" }
}
