package com.dorralia.raftr.events.chat

/**
 * [media] is the removed attachment: a picked Uri, or an uploaded ImageResponse or VideoResponse.
 */
class AttachedMediaRemovedEvent(val media: Any)
