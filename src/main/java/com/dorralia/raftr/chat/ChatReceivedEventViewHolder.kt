/*
 * Binds one row for a received chat message that shares an event post. It shows the bookmark
 * marker and the author's name and avatar, hands the event card to setChatEventCardView, and sets
 * up the row's click handlers. The holder keeps the viewer's profile, a topic-to-color map and a
 * search-mode flag from construction and reuses them on every bind call.
 */
package com.dorralia.raftr.chat

import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemChatEventReceivedBinding
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

import java.util.HashMap

class ChatReceivedEventViewHolder(
    private val binding: ItemChatEventReceivedBinding,
    private val ownProfile: Profile,
    private val backgroundColorHashMap: HashMap<Int, String>,
    private val searchMode: Boolean,
    private val callbackClickUser: (Profile) -> Unit,
    private val callbackLongClick: (MessageDetail) -> Unit,
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(chatMessage: MessageDetail) {
        val context = binding.root.context

        // Clips the container and the image to their view outlines, so a loaded image can't draw
        // outside the card's shape.
        binding.eventImageContainer.clipToOutline = true
        binding.eventImage.clipToOutline = true

        binding.messageBookmark.visibility = if (chatMessage.bookmark) View.VISIBLE else View.GONE

        setProfileInformation(binding, chatMessage)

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

        if (searchMode) {
            // With a room pk such as "42", the group chat is opened by room number 42 with an
            // empty name; Integer.valueOf throws if the pk isn't numeric.
            if (!TextUtils.isEmpty(chatMessage.chatRoomPk)) {
                binding.root.setOnClickListener { BusProvider.getInstance().post(StartGroupChatScreenEvent(
                    Integer.valueOf(chatMessage.chatRoomPk.toString()), "", true, null)) }
            } else {
                // Without a room pk, the chat opens by recipient pk and name, so recipient must be
                // non-null or !! throws.
                binding.root.setOnClickListener { BusProvider.getInstance().post(
                    StartGroupChatScreenEvent(chatMessage.recipient!!.pk, chatMessage.recipient!!.name, false, null)) }
            }
        }

        // Returning true consumes the long press, so a normal click doesn't also fire.
        binding.root.setOnLongClickListener { callbackLongClick(chatMessage); true }
    }

    private fun setProfileInformation(binding: ItemChatEventReceivedBinding, chatMessage: MessageDetail) {
        // A message without an author throws here.
        val author = chatMessage.author!!
        binding.profileName.text = author.firstName
        val profileImageUrl = author.profileImage.url

        loadUsingSharp(profileImageUrl, binding.profileImage, R.dimen.sharp_square_profile_size, binding.root.context)
        binding.profileImage.setOnClickListener { callbackClickUser(author) }
    }
}
