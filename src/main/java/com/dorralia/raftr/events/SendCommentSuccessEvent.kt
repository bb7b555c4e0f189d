package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.PostReply

/**
 * Holds the reply that was sent, which can never be null.
 */
class SendCommentSuccessEvent(val postReply: PostReply)
