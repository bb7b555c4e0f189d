package com.dorralia.raftr.channel.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.chat.setPollInformation
import com.dorralia.raftr.databinding.FragmentRaftChannelInfoBinding
import com.dorralia.raftr.databinding.FragmentRaftChannelSettingsBinding
import com.dorralia.raftr.databinding.ViewChannelFileItemBinding
import com.dorralia.raftr.databinding.ViewChannelPollCardBinding
import com.dorralia.raftr.databinding.ViewPreviewEventBinding
import com.dorralia.raftr.preview.setEventInfo
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.loadUsingSharp

// The cards of a channel's or raft's info and settings pages: header, last poll, last event and
// recent files.

/** The channel's picture, name, member count, description, topic and mute action. */
fun setChannelInformation(binding: FragmentRaftChannelInfoBinding, room: Room) {
    val context = binding.root.context
    val name = ChatUtils.getChatRoomName(room)
    loadUsingSharp(room.image, binding.channelImage, R.dimen.sharp_square_profile_size, context)
    binding.channelName.text = name
    binding.channelMembers.text = context.resources.getQuantityString(
        R.plurals.members_count, room.participantsCount, room.participantsCount
    )
    binding.channelDescription.text = room.description
    binding.channelDescription.visibility = if (room.description.isNullOrEmpty()) View.GONE else View.VISIBLE
    binding.topicName.text = room.topic?.name
    binding.topicContainer.visibility = if (room.topic == null) View.GONE else View.VISIBLE
    binding.channelMuteLabel.text =
        context.getString(if (room.isMuted()) R.string.unmute_name else R.string.mute_name, name)
}

/** The last poll of the channel, read only: taps on the card open the channel's polls. */
fun ViewChannelPollCardBinding.setPollCard(chatMessage: MessageDetail) {
    card.setPollInformation(chatMessage, { _, _ -> }, { _, _ -> }, { })
}

@JvmName("setPollCardOn")
fun setPollCard(binding: ViewChannelPollCardBinding, chatMessage: MessageDetail) = binding.setPollCard(chatMessage)

/** When the poll was sent, as date and time. */
fun ViewChannelPollCardBinding.showTimeStamp(chatMessage: MessageDetail) {
    val date = DataUtils.getTimestampDate(chatMessage.timestamp)
    timestamp.text = date?.let {
        DateUtils.formatDateTime(root.context, it.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
    }
    timestamp.visibility = if (date == null) View.GONE else View.VISIBLE
}

/** The last event of the channel or raft, as an event preview. */
fun ViewPreviewEventBinding.setEventCard(profile: Profile, post: Post) = setEventInfo(this, post, profile)

/** One file row: its name and its type from the extension. */
fun ViewChannelFileItemBinding.setFile(file: Attachment) {
    fileName.text = file.name
    fileDetails.text = file.name.substringAfterLast('.', "").uppercase()
}

@JvmName("setFileOn")
fun setFile(binding: ViewChannelFileItemBinding, file: Attachment) = binding.setFile(file)

/**
 * The settings page's channel values: name, picture, description, topic, privacy, member count
 * and freeze state.
 */
fun initWithChannel(binding: FragmentRaftChannelSettingsBinding, context: Context, channel: Room) {
    val name = ChatUtils.getChatRoomName(channel)
    binding.channelNameTitle.text = name
    binding.channelName.text = name
    binding.channelDescription.text = channel.description
    loadUsingSharp(channel.image, binding.channelIcon, R.dimen.sharp_square_thumbnail_size, context)
    binding.topicSection.topicName.text = channel.topic?.name ?: context.getString(R.string.add_channel_topic)
    // Levels 2 and 3 are private and secret; any other level is public, as in Room.getChannelPrivacy.
    val (privacy, description) = when (channel.privacyLevel) {
        2 -> R.string.channel_privacy_private to R.string.privacy_private_description
        3 -> R.string.channel_privacy_secret to R.string.privacy_secret_description
        else -> R.string.channel_privacy_public to R.string.privacy_public_description
    }
    binding.privacy.raftPrivacy.setText(privacy)
    binding.privacy.raftPrivacyDescription.setText(description)
    binding.channelInfoMembersCaption.text = context.resources.getQuantityString(
        R.plurals.members_count, channel.participantsCount, channel.participantsCount
    )
    binding.freeze.freezeSwitch.isChecked = channel.isFrozen
    binding.leaveChannelButton.text = context.getString(R.string.leave_channel)
}

/**
 * A group without a raft has no topic, privacy, join requests, freeze or leader to hand over, and
 * is left as a group.
 */
fun initWithPMG(binding: FragmentRaftChannelSettingsBinding, context: Context) {
    binding.topicSection.root.visibility = View.GONE
    binding.privacy.root.visibility = View.GONE
    binding.requestsContainer.visibility = View.GONE
    binding.pendingInvitesContainer.visibility = View.GONE
    binding.freeze.root.visibility = View.GONE
    binding.leaderTranferButton.visibility = View.GONE
    binding.leaveChannelButton.text = context.getString(R.string.leave_group)
}
