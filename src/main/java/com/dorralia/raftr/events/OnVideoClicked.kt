package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.VideoResponse

/**
 * Holds a video response, which may be null.
 */
class OnVideoClicked(val video: VideoResponse?)
