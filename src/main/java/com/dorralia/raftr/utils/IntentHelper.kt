package com.dorralia.raftr.utils

import android.content.Context
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft

/**
 * Opens screens that lie outside the app.
 */
object IntentHelper {

    /**
     * Opens the RSVP page of the event of [post] (its ticketing link) in the browser; nothing
     * happens for an event without one.
     */
    @JvmStatic
    fun openRsvpPostActivity(context: Context, raftName: String?, raft: Raft?, post: Post) {
        val url = post.event?.ticketingUrl
        if (url.isNullOrBlank()) return
        context.startActivity(IntentUtils.getForcedBrowserIntent(url))
    }
}
