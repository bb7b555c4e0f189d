/*
 * Binds one sent chat message that carries an event card. It clips the image views to their
 * outlines, shows a bookmark marker and hands the card content to setChatEventCardView. It then
 * shows a seen marker and wires the touch handlers. In search mode a tap posts a
 * StartGroupChatScreenEvent on the bus: it opens the message's room when chatRoomPk is set, and
 * otherwise the recipient. A long press always passes the message to callbackLongClick.
 */
package com.dorralia.raftr.chat

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemChatEventSentBinding
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.BusProvider

class ChatSentEventViewHolder(
    private val binding: ItemChatEventSentBinding,
    private val ownProfile: Profile,
    private val backgroundColorHashMap: HashMap<Int, String>,
    private val searchMode: Boolean,
    private val callbackLongClick: (MessageDetail) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Visibilities are set on every call, so a recycled holder never keeps the last message's
     * markers.
     */
    fun bind(chatMessage: MessageDetail, isLastSeenMessage: Boolean) {
        val context = binding.root.context

        // Clipping to the outline makes the image corners follow the shape of the container's
        // background.
        binding.eventImageContainer.clipToOutline = true
        binding.eventImage.clipToOutline = true

        // The bookmark flag is nullable, so null counts as not bookmarked.
        binding.messageBookmark.visibility =
            if (chatMessage.bookmark == true) View.VISIBLE else View.GONE

        setChatEventCardView(
            context,
            chatMessage,
            ownProfile,
            backgroundColorHashMap,
            binding.eventTime,
            binding.extraCount,
            binding.playIcon,
            binding.emoji,
            binding.eventIcon,
            binding.eventImage,
            binding.eventTitle,
            binding.location,
            binding.conference,
            binding.ticketing,
            binding.eventInterestContainer,
            binding.eventInterest,
            binding.timestamp
        )
        // Both conditions are needed: a read message is marked only when the caller flags it as
        // the last seen one, and a null isRead hides the marker.
        binding.seen.visibility =
            if (chatMessage.isRead == true && isLastSeenMessage) View.VISIBLE else View.GONE

        // searchMode is fixed for each holder, so outside search mode no click listener is ever
        // attached here.
        if (searchMode) {
            // chatRoomPk must hold a decimal integer, because it is parsed with toInt when tapped;
            // "42" posts StartGroupChatScreenEvent(42, "", true, null).
            if (!TextUtils.isEmpty(chatMessage.chatRoomPk)) {
                binding.root.setOnClickListener {
                    BusProvider.getInstance().post(
                        StartGroupChatScreenEvent(
                            chatMessage.chatRoomPk.toString().toInt(), "", true, null
                        )
                    )
                }
            } else {
                // With no room key, recipient must be non-null at tap time, since it is
                // dereferenced with !!; this branch passes false as the third argument.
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

        // Returning true consumes the long press, so no click is delivered after it.
        binding.root.setOnLongClickListener {
            callbackLongClick.invoke(chatMessage);
            true
        }
    }
}
