package com.dorralia.raftr.events.create

import com.dorralia.raftr.api.entities.Post

/** A post of the user's own was created. [post] is the server's copy; reading it needs a body. */
class SendPostYoursSuccessEvent(private val body: Post?) {
    val post: Post
        get() = body!!
}
