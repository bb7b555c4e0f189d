package com.dorralia.raftr.events.chat

import com.dorralia.raftr.api.entities.ImageResponse

/**
 * Pairs an image response with an Int position.
 */
class AttachedMediaImageCropEvent(val position: Int, val image: ImageResponse)
