package com.dorralia.raftr.events.comments

import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse

/**
 * The pk is required; the text, the image and the video may each be null.
 */
class EditCommentEvent(
    val pk: String,
    val text: String?,
    val image: ImageResponse?,
    val video: VideoResponse?,
)
