/*
 * Adds a reply's media type, worked out with an Android Context, and its text to a Track as
 * properties.
 */
package com.dorralia.raftr.analytics.common

import android.content.Context
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.common.extensions.mediaType

class TrackComment(event: String) : Track(event) {
    companion object {
        // Property Keys
        private const val COMMENT_MEDIA = "commentMedia"
        private const val COMMENT_TEXT = "commentText"

        fun addCommentInfo(trackInput: Track, comment: PostReply?, context: Context) {
            // A null comment adds nothing, leaving the Track as it was.
            comment?.let {
                trackInput.addProperties(COMMENT_MEDIA, it.mediaType(context))
                trackInput.addProperties(COMMENT_TEXT, it.text)
            }
        }
    }

}
