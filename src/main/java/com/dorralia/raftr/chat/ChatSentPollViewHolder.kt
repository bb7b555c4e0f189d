/*
 * Binds one sent poll message in a chat list. The poll extension functions fill its timestamp,
 * seen marker, optional quote and poll card. The holder itself sets the bookmark marker and the
 * touch handlers. In search mode, a tap posts a StartGroupChatScreenEvent on the bus, choosing the
 * room or the recipient the same way the event holder does. A long press always hands the message
 * to callbackLongClick.
 */
package com.dorralia.raftr.chat

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.databinding.ItemChatPollSentBinding
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.BusProvider

class ChatSentPollViewHolder(
    private val binding: ItemChatPollSentBinding,
    private val searchMode: Boolean,
    private val callBackVoteOption: (MessageDetail, PollOptionRest) -> Unit,
    private val callBackRemoveVote: (MessageDetail, PollOptionRest) -> Unit,
    private val callbackLongClick: (MessageDetail) -> Unit,
    private val callbackVotesClick: (MessageDetail) -> Unit,
    private val callbackOpenImage: (MessageDetail) -> Unit,
    private val callbackOpenVideo: (MessageDetail) -> Unit,
    private val callbackQuotedMessageClick: (MessageDetail) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(chatMessage: MessageDetail, isLastSentMessage: Boolean) {
        // The seen marker set here depends only on isRead being true.
        binding.setPollTimestamp(chatMessage)

        // The quote is shown only for a message that is not deleted and whose quote has a positive
        // pk; otherwise it is hidden.
        binding.setQuotedMessage(
            chatMessage,
            callbackQuotedMessageClick,
            callbackOpenImage,
            callbackOpenVideo
        )

        // The card gets the vote, remove-vote and votes-list callbacks, and its option taps call
        // them.
        binding.card.setPollInformation(
            chatMessage,
            callBackVoteOption,
            callBackRemoveVote,
            callbackVotesClick
        )
        // A null bookmark counts as not bookmarked.
        binding.messageBookmark.visibility =
            if (chatMessage.bookmark == true) View.VISIBLE else View.GONE


        if (searchMode) {
            // chatRoomPk is parsed with toInt when tapped, so it must hold a decimal integer; "7"
            // opens room 7 with the flag true.
            if (!TextUtils.isEmpty(chatMessage.chatRoomPk)) {
                binding.root.setOnClickListener {
                    BusProvider.getInstance().post(
                        StartGroupChatScreenEvent(
                            chatMessage.chatRoomPk.toString().toInt(), "", true, null
                        )
                    )
                }
            } else {
                // When chatRoomPk is empty, recipient must be non-null, because both of its fields
                // are read with !!.
                binding.root.setOnClickListener {
                    BusProvider.getInstance().post(
                        StartGroupChatScreenEvent(
                            chatMessage.recipient!!.pk,
                            chatMessage.recipient!!.name,
                            false,
                            null
                        )
                    )
                }
            }
        }
        // Returning true consumes the long press, so a click does not also fire.
        binding.root.setOnLongClickListener {
            callbackLongClick.invoke(chatMessage);
            true
        }
    }
}
