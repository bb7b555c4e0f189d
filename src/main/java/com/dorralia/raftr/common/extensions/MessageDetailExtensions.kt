package com.dorralia.raftr.common.extensions

import com.dorralia.raftr.activities.MessageDetail

/** What media a chat message carries: NONE, IMAGE, MULTIPLE_IMAGES or VIDEO. */
fun MessageDetail.mediaType(): String {
    val count = images?.size ?: 0
    return when {
        video != null -> "VIDEO"
        count > 1 -> "MULTIPLE_IMAGES"
        count == 1 -> "IMAGE"
        else -> "NONE"
    }
}

/** What kind of chat message it is: POLL, POST (a shared post), FILE or TEXT. */
fun MessageDetail.messageType(): String = when {
    poll != null -> "POLL"
    post != null -> "POST"
    !attachments.isNullOrEmpty() -> "FILE"
    else -> "TEXT"
}
