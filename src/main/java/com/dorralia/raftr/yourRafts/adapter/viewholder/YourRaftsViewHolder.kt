/*
 * Binds one stream entry of the "your rafts" list into an item row. It picks what to show from
 * whichever of the entry's post, chat message, raft and chat room are present. bind first clears
 * the header, status icon and subtitle. It then fills the image, title, header, status icon and
 * row click from the raft and then from the room, so a room overrides a raft when both are set.
 * The status helpers pick one icon by priority and connect the icon to the notification-settings
 * callback only for muted entries, while the background and the "new activity" subtitle are
 * decided last from the viewed flag and the entry's age.
 */
package com.dorralia.raftr.yourRafts.adapter.viewholder

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.ItemYourRaftBinding
import com.dorralia.raftr.repository.stream.StreamEntry
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.TimeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.isMuted
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.yourRafts.adapter.YourRaftsAllAdapter
import java.util.Date

/**
 * Row holder for the list adapter: each callback is called from a click listener set in bind, and
 * parent supplies the context used for image loading.
 */
class YourRaftsViewHolder(
    val parent: ViewGroup,
    val binding: ItemYourRaftBinding,
    val callbackPost: ((raft: Raft, post: Post) -> Unit),
    val callbackChat: ((chatRoom: Room) -> Unit),
    val callbackRaft: ((raft: Raft) -> Unit),
    val callbackNotificationSettings: ((notificationType: String) -> Unit)
) : YourRaftsAllAdapter.BaseViewHolder<StreamEntry>(binding.root) {

    /**
     * The branches are not exclusive: an entry with both a post and a message runs both blocks,
     * and within each block the room, handled after the raft, replaces the raft's image, title,
     * status icon and click listener.
     */
    override fun bind(item: StreamEntry) = with(binding) {
        // Rows are recycled, so state set for a previous entry is cleared before any branch runs;
        // only the branches below make the header, status icon or subtitle visible again.
        hideHeader(this)
        hideStatusIcon(this)
        hideSubtitle(this)

        val post = item.post
        if (post != null) {
            val raft = item.raft
            raft?.let {
                setStreamImage(this, raft.image.url)
                setStreamTitle(this, raft.name)
                setStatusIcon(
                    this,
                    raft.isBanned,
                    raft.isRestricted,
                    raft.isFrozen,
                    raft.mutedUntil.isMuted(),
                    isRaft = true
                )
                // With a post, tapping the raft row opens that post through callbackPost, together
                // with its raft.
                wrapperLayout.setOnClickListener { callbackPost.invoke(raft, post) }
            }

            val room = item.chatroom
            room?.let {
                setStreamImage(this, room.image)
                // The header shows the room's raft name and expects room.raft to be non-null; a
                // null raft throws NullPointerException here.
                setHeader(this, room.raft!!.name)
                setStreamTitle(this, ChatUtils.getChatRoomName(room))
                setStatusIcon(
                    this,
                    room.isBanned,
                    room.isRestricted,
                    room.isFrozen,
                    room.isMuted,
                    isRoom = true
                )
                wrapperLayout.setOnClickListener { callbackChat.invoke(room) }
            }
        }
        val message = item.chatmessage
        if (message != null) {
            val raft = item.raft
            raft?.let {
                setStreamImage(this, raft.image.url)
                setStreamTitle(this, raft.name)
                setStatusIcon(
                    this,
                    raft.isBanned,
                    raft.isRestricted,
                    raft.isFrozen,
                    raft.mutedUntil.isMuted(),
                    isMessage = true
                )
                // With a chat message, the raft row opens the raft itself through callbackRaft
                // rather than the message.
                wrapperLayout.setOnClickListener { callbackRaft.invoke(raft) }
            }

            val room = item.chatroom
            room?.let {
                setStreamImage(this, room.image)
                setHeader(this, room.raft!!.name)
                setStreamTitle(this, ChatUtils.getChatRoomName(room))
                setStatusIcon(
                    this,
                    room.isBanned,
                    room.isRestricted,
                    room.isFrozen,
                    room.isMuted,
                    isRoom = true
                )
                wrapperLayout.setOnClickListener { callbackChat.invoke(room) }
            }

            message.text
        }

        // Entries with neither a post nor a message show the raft with an invitation to post, and
        // show a room without a header.
        if (item.post == null && item.chatmessage == null) {
            val itemRaft = item.raft
            if (itemRaft != null) {
                setStreamImage(this, itemRaft.image.url)
                setStreamTitle(this, itemRaft.name)
                // This subtitle is replaced by the "new activity" text whenever the else branch at
                // the end of bind runs.
                setSubtitle(this, itemView.context.getString(R.string.stream_be_the_first_to_post))
                setStatusIcon(
                    this,
                    itemRaft.isBanned,
                    itemRaft.isRestricted,
                    itemRaft.isFrozen,
                    itemRaft.mutedUntil.isMuted(),
                    isRaft = true
                )
                wrapperLayout.setOnClickListener { callbackRaft.invoke(itemRaft) }
            }

            val itemRoom = item.chatroom
            if (itemRoom != null) {
                setStreamImage(this, itemRoom.image)
                setStreamTitle(this, ChatUtils.getChatRoomName(itemRoom))
                setStatusIcon(
                    this,
                    itemRoom.isBanned,
                    itemRoom.isRestricted,
                    itemRoom.isFrozen,
                    itemRoom.isMuted,
                    isRoom = true
                )
                wrapperLayout.setOnClickListener { callbackChat.invoke(itemRoom) }
            }
        }

        // Grey is used only for entries already viewed whose diffInDays against now is above zero;
        // for example, a viewed entry with a diff of 0, or any entry not viewed, falls to the
        // white branch.
        if (item.viewed && TimeUtils.diffInDays(
                Date(),
                item.timestamp
            ) > 0
        ) {
            wrapperLayout.setBackgroundColor(
                ContextCompat.getColor(
                    binding.root.context,
                    R.color.background_grey
                )
            )
        } else {
            // Overwrites any subtitle set earlier in bind, including the invitation to post.
            wrapperLayout.setBackgroundColor(Color.WHITE)
            setSubtitle(
                this,
                binding.root.context.getString(R.string.check_out_the_new_activity)
            )
        }
    }

    /**
     * Text goes through UIBuilder.getMarkedSpanned with the shared bus, so markup in it becomes
     * styled spans; the optional image is loaded at sharp_icon_size.
     */
    private fun setSubtitle(
        binding: ItemYourRaftBinding,
        text: String?,
        imageUrl: String? = null
    ) = with(binding) {
        if (text != null) {
            tvSubtitle.text = UIBuilder.getMarkedSpanned(
                this@YourRaftsViewHolder.binding.root.context,
                BusProvider.getInstance(),
                text
            )
            tvSubtitle.visibility = View.VISIBLE
        } else {
            tvSubtitle.visibility = View.GONE
        }

        if (imageUrl != null) {
            loadUsingSharp(
                imageUrl,
                ivSubtitle,
                R.dimen.sharp_icon_size,
                parent.context
            )
            ivSubtitle.visibility = View.VISIBLE
        } else {
            ivSubtitle.visibility = View.GONE
        }

        // The container is shown if either child is visible, so a call with text and no image
        // still shows the subtitle row.
        subtitleLayout.visibility =
            if (ivSubtitle.visibility == View.VISIBLE || tvSubtitle.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Only the text and the container are hidden here; setSubtitle sets ivSubtitle's visibility
     * itself each time it runs.
     */
    private fun hideSubtitle(binding: ItemYourRaftBinding) = with(binding) {
        tvSubtitle.visibility = View.GONE
        subtitleLayout.visibility = View.GONE
    }

    private fun setStreamTitle(
        binding: ItemYourRaftBinding,
        title: String
    ) = with(binding) {
        tvTitle.text = title
    }

    /**
     * Only the room branches for a post or a message call this, so other rows keep the header
     * hidden from the reset.
     */
    private fun setHeader(
        binding: ItemYourRaftBinding,
        header: String
    ) = with(binding) {
        tvHeader.text = header
        tvHeader.visibility = View.VISIBLE
    }

    private fun hideHeader(
        binding: ItemYourRaftBinding
    ) = with(binding) {
        tvHeader.visibility = View.GONE
    }

    /**
     * Images load at the feed raft size using the parent's context; url may be null.
     */
    private fun setStreamImage(
        binding: ItemYourRaftBinding,
        url: String?
    ) = with(binding) {
        loadUsingSharp(
            url,
            ivImage,
            R.dimen.sharp_feed_raft_image,
            parent.context
        )
    }

    /**
     * Shows at most one icon, in this priority: restricted, then frozen, then banned, then muted.
     * For example, a raft that is both frozen and muted shows only the freeze icon and gets no
     * settings click.
     */
    private fun setStatusIcon(
        binding: ItemYourRaftBinding,
        isBanned: Boolean,
        isRestricted: Boolean,
        isFrozen: Boolean,
        isMuted: Boolean,
        isRaft: Boolean = false,
        isRoom: Boolean = false,
        isPost: Boolean = false,
        isMessage: Boolean = false
    ) = with(binding) {
        // Clears any listener left from a recycled row, so only the muted case below ends up
        // clickable.
        statusIcon.setOnClickListener(null)
        statusIcon.isClickable = false
        if (isRestricted) {
            val icon = ContextCompat.getDrawable(root.context, R.drawable.ic_warning_solid)
            icon?.setTint(
                ContextCompat.getColor(
                    binding.root.context,
                    R.color.alert_red
                )
            )
            statusIcon.setImageDrawable(icon)
            statusIcon.visibility = View.VISIBLE
        } else if (isFrozen) {
            statusIcon.setImageResource(R.drawable.ic_freeze_solid)
            statusIcon.visibility = View.VISIBLE
        } else if (isBanned) {
            val icon = ContextCompat.getDrawable(root.context, R.drawable.ic_ban)
            icon?.setTint(
                ContextCompat.getColor(
                    binding.root.context,
                    R.color.alert_red
                )
            )
            statusIcon.setImageDrawable(icon)
            statusIcon.visibility = View.VISIBLE
        } else if (isMuted) {
            val icon = ContextCompat.getDrawable(root.context, R.drawable.ic_mute_off_solid)
            statusIcon.setImageDrawable(icon)
            statusIcon.visibility = View.VISIBLE
            // Only a muted entry opens notification settings, with a type derived from the raft or
            // room flags.
            setUpNotificationSettingsIcon(getNotificationType(isRaft, isRoom, isMessage, isPost))
        } else {
            statusIcon.visibility = View.GONE
        }
    }

    private fun hideStatusIcon(
        binding: ItemYourRaftBinding
    ) = with(binding) {
        statusIcon.visibility = View.GONE
    }

    /**
     * Setting a click listener also makes statusIcon clickable again after the reset in
     * setStatusIcon.
     */
    private fun setUpNotificationSettingsIcon(notificationType: String) = with(binding) {
        statusIcon.setOnClickListener {
            callbackNotificationSettings(notificationType)
        }
    }

    /**
     * isRaft is tested before isRoom; when neither is set, the type is an empty string.
     */
    private fun getNotificationType(
        isRaft: Boolean,
        isRoom: Boolean,
        isMessage: Boolean,
        isPost: Boolean
    ): String = when {
        isRaft -> "Rafts"
        isRoom -> "Messages"
        else -> ""
    }
}
