@file:JvmName("ChatReceivedPollViewHolderKt")

package com.dorralia.raftr.chat

import android.view.View
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.databinding.ItemChatPollReceivedBinding
import com.dorralia.raftr.databinding.ViewChatPollBinding
import com.dorralia.raftr.utils.DataUtils
import java.text.SimpleDateFormat

/** The quote of a received poll message; hidden for a deleted message or one without a quote. */
internal fun setQuotedMessage(
    binding: ItemChatPollReceivedBinding,
    chatMessage: MessageDetail,
    callbackQuotedMessageClick: (MessageDetail) -> Unit,
    callbackOpenImage: (MessageDetail) -> Unit,
    callbackOpenVideo: (MessageDetail) -> Unit
) {
    if (!chatMessage.deleted && chatMessage.quoteMessage != null && chatMessage.quoteMessage!!.pk > 0) {
        binding.quote.setQuotedMessageLayout(chatMessage, callbackQuotedMessageClick, callbackOpenImage, callbackOpenVideo)
    } else {
        binding.quote.root.visibility = View.GONE
    }
}

/** The time of a received poll message, e.g. 3:07 PM. */
internal fun setPollTimestamp(binding: ItemChatPollReceivedBinding, chatMessage: MessageDetail) {
    binding.timestamp.text = SimpleDateFormat("h:mm a").format(DataUtils.getTimestampDate(chatMessage.timestamp))
}

/** The poll card of a received message; it behaves as the one of a sent message. */
internal fun setPollInformation(
    binding: ViewChatPollBinding,
    chatMessage: MessageDetail,
    callBackVoteOption: (MessageDetail, PollOptionRest) -> Unit,
    callBackRemoveVote: (MessageDetail, PollOptionRest) -> Unit,
    callbackVotesClick: (MessageDetail) -> Unit
) {
    binding.setPollInformation(chatMessage, callBackVoteOption, callBackRemoveVote, callbackVotesClick)
}
