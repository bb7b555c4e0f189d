/*
 * Extension functions fill a sent poll message layout, and the JvmName sets the class name Java
 * callers see. setQuotedMessage shows or hides the quote block. setPollTimestamp formats the time
 * and sets the seen marker. setPollInformation colours the text by ownership and fills in the
 * title and vote count. It then installs an options adapter, whose tap handler refuses votes on a
 * closed poll and otherwise adds, removes or switches the user's vote.
 */
@file:JvmName("ChatSentPollViewHolderKt")

package com.dorralia.raftr.chat

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.databinding.ItemChatPollSentBinding
import com.dorralia.raftr.databinding.ViewChatPollBinding
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import java.text.SimpleDateFormat
import java.util.Calendar

internal fun ItemChatPollSentBinding.setQuotedMessage(
    chatMessage: MessageDetail,
    callbackQuotedMessageClick: (MessageDetail) -> Unit,
    callbackOpenImage: (MessageDetail) -> Unit,
    callbackOpenVideo: (MessageDetail) -> Unit
) {
    // All three checks must pass; a quote whose pk is 0 or less counts as no quote.
    if (!chatMessage.deleted && chatMessage.quoteMessage != null && chatMessage.quoteMessage!!.pk > 0) {
        quote.setQuotedMessageLayout(
            chatMessage,
            callbackQuotedMessageClick,
            callbackOpenImage,
            callbackOpenVideo
        )
    } else {
        quote.root.visibility = View.GONE
    }
}

fun ItemChatPollSentBinding.setPollTimestamp(chatMessage: MessageDetail) {
    // The pattern gives 12-hour time, so 14:05 shows as "2:05 PM" in an English default locale.
    val sdf = SimpleDateFormat("h:mm a")
    val currentCalendar = DataUtils.getTimestampDate(chatMessage.timestamp)
    timestamp.text = sdf.format(currentCalendar)

    seen.visibility = if (chatMessage.isRead == true) View.VISIBLE else View.GONE

}

fun ViewChatPollBinding.setPollInformation(
    chatMessage: MessageDetail,
    callBackVoteOption: (MessageDetail, PollOptionRest) -> Unit,
    callBackRemoveVote: (MessageDetail, PollOptionRest) -> Unit,
    callbackVotesClick: (MessageDetail) -> Unit
) {
    // Own polls use white text and others use black, for both the title and the vote count.
    if (chatMessage.isMine) {
        pollText.setTextColor(
            ContextCompat.getColor(
                root.context,
                R.color.white
            )
        )
        pollVotes.setTextColor(
            ContextCompat.getColor(
                root.context,
                R.color.white
            )
        )
    } else {
        pollText.setTextColor(
            ContextCompat.getColor(
                root.context,
                R.color.black
            )
        )
        pollVotes.setTextColor(
            ContextCompat.getColor(
                root.context,
                R.color.black
            )
        )

    }
    // The message must carry a poll, because it is dereferenced with !!.
    val poll = chatMessage.poll!!
    pollText.text = UIBuilder.getPollTitleAfterUrl(poll)
    // The plural form is picked by voteCount, which is also the format argument, so 1 and 3 can
    // use different wordings.
    pollVotes.text =
        root.context.resources.getQuantityString(
            R.plurals.view_votes_count, poll.voteCount, poll.voteCount
        )
    pollVotes.setOnClickListener {
        callbackVotesClick.invoke(chatMessage)
    }

    // A new adapter is made on every bind, and its lambda receives the tapped option.
    options.adapter = ChatPollOptionsAdapter(
        chatMessage,
    ) { option ->

        if (poll.endDate.time - Calendar.getInstance().timeInMillis <= 0) {
            // The poll counts as closed once endDate is at or before now (difference ≤ 0); a tap
            // then only shows a dialog.
            val dialog = ViewUtils.makeAlertDialog(
                root.context, R.string.poll_closed,
                R.string.poll_closed_message, R.string.ok,
                { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
            )
            dialog.show()
        } else {
            // With no existing vote, the tapped option is voted for directly.
            if (poll.myVote == null) {
                callBackVoteOption.invoke(chatMessage, option)
            } else {
                // Remove the current vote first; a different option is voted for after a short delay
                callBackRemoveVote.invoke(chatMessage, poll.myVote!!)
                // Tapping the option already voted for only removes it, so the tap toggles the
                // vote.
                if (option.pk != poll.myVote!!.pk) {
                    // The delayed vote runs on the main thread 500 ms later; with A voted, tapping
                    // B removes A now and votes B after the delay.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        callBackVoteOption.invoke(chatMessage, option)
                    }, 500)
                }
            }
        }
    }
}
