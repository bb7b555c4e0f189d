/*
 * Declares the actions a screen showing chat messages must handle for them, one method each, with
 * no default bodies.
 */
package com.dorralia.raftr.adapters

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile

/** What a screen showing chat messages does when the user interacts with them. */
interface MessagesEventsListener {
    fun onUserProfileClicked(author: Profile)
    fun onOpenPostDetail(post: Post)
    fun onDoubleClickMessage(message: MessageDetail)
    fun onLoadMoreHistory()
    fun openMessageOptionsDialog(message: MessageDetail)
    fun goToQuotedMessage(messagePk: Int)
    fun onShowEventLocation(event: Location)
    fun voteOnPollOption(pollOptionPk: Int)
    /**
     * Takes the poll option pk as a Long, while voteOnPollOption takes an Int.
     */
    fun removeMyVote(pollOptionPk: Long)
}
