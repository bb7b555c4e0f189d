/*
 * Renders a received poll message in a chat list. bind fills in the author, the quoted message,
 * the timestamp, the poll card and the bookmark flag, then sets up the click handlers. Vote and
 * remove-vote callbacks go straight to the poll card setup. In search mode, tapping the row posts
 * an event on the shared bus to open the matching chat.
 */
package com.dorralia.raftr.chat

import androidx.core.view.isVisible
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.channel.ui.ChatRoomPollsAdapter
import com.dorralia.raftr.databinding.ItemChatPollReceivedBinding
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

class ChatReceivedPollViewHolder(
    private val binding: ItemChatPollReceivedBinding,
    private val searchMode: Boolean,
    private val callbackClickUser: (profile: Profile) -> Unit,
    private val callBackVoteOption: (pollMessage: MessageDetail, pollOption: PollOptionRest) -> Unit,
    private val callBackRemoveVote: (pollMessage: MessageDetail, pollOption: PollOptionRest) -> Unit,
    private val callbackLongClick: (chatMessage: MessageDetail) -> Unit,
    private val callbackVotesClick: (MessageDetail) -> Unit,
    private val callbackOpenImage: (MessageDetail) -> Unit,
    private val callbackOpenVideo: (MessageDetail) -> Unit,
    private val callbackQuotedMessageClick: (MessageDetail) -> Unit,
) : ChatRoomPollsAdapter.BaseViewHolder<MessageDetail>(binding.root) {

    /**
     * Makes both quote thumbnails clip to their view outline. This runs once per holder, not on
     * every bind.
     */
    init {
        binding.quote.quoteSingleMediaThumbnail.clipToOutline = true
        binding.quote.quoteOnlyMediaThumbnail.clipToOutline = true
    }

    override fun bind(item: MessageDetail) {
        setProfileInformation(binding, item)
        setQuotedMessage(binding, item, callbackQuotedMessageClick, callbackOpenImage, callbackOpenVideo)
        setPollTimestamp(binding, item)
        setPollInformation(binding.card, item, callBackVoteOption, callBackRemoveVote, callbackVotesClick)
        binding.messageBookmark.isVisible = item.bookmark == true
        // searchMode is fixed when the holder is built, so a recycled holder either always sets
        // this row click or never does.
        if (searchMode) {
            // A non-empty chatRoomPk must hold a numeric string, because it is turned into an Int.
            // The screen opens with its search bar showing.
            if (!item.chatRoomPk.isNullOrEmpty()) {
                binding.root.setOnClickListener {
                    BusProvider.getInstance().post(
                        StartGroupChatScreenEvent(
                            chatRoomPk = item.chatRoomPk.toString().toInt(),
                            name = "",
                            openSearchBar = true
                        )
                    )
                }
            } else {
                // Without a room key, the event uses the recipient's pk and name instead, with the
                // search bar closed. recipient must then be non-null.
                binding.root.setOnClickListener {
                    BusProvider.getInstance().post(
                        StartGroupChatScreenEvent(
                            chatRoomPk = item.recipient!!.pk,
                            name = item.recipient!!.name,
                            openSearchBar = false
                        )
                    )
                }
            }
        }
        // Returning true consumes the long press, so no normal click follows it.
        binding.root.setOnLongClickListener {
            callbackLongClick.invoke(item)
            true
        }
    }

    private fun setProfileInformation(binding: ItemChatPollReceivedBinding, chatMessage: MessageDetail) {
        // Every message bound here must have an author, or the !! throws.
        val author = chatMessage.author!!
        binding.profileName.text = author.firstName
        val imageUrl = author.profileImage.url
        loadUsingSharp(
            imageUrl,
            binding.profileImage,
            R.dimen.sharp_square_thumbnail_size,
            binding.root.context
        )
        binding.profileImage.setOnClickListener { callbackClickUser.invoke(author) }
    }
}
