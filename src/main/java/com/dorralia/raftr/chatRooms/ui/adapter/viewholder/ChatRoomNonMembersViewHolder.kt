/*
 * Binds one `Room` to a list row for a room the user has not joined. `bind` first sets up the
 * action button: a pending join request shows a cancel button, and anything else shows a join
 * button. It then fills in the name, description, thumbnail, unread count and mute state, and
 * finally applies the restricted and frozen-or-banned states. The order matters because the later
 * steps overwrite views set earlier, such as the button visibility and the description text. The
 * row never joins or cancels anything itself. Each click is passed to one of the constructor
 * callbacks with the row's adapter position, and the adapter's owner does the work.
 */
package com.dorralia.raftr.chatRooms.ui.adapter.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.chatRooms.ui.adapter.ChatRoomsAdapter
import com.dorralia.raftr.databinding.ChatRoomNonMembersItemBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.isMuted

/**
 * The three callbacks each receive the bound room and the adapter position read at click time, not
 * at bind time.
 */
class ChatRoomNonMembersViewHolder(
    val parent: ViewGroup,
    val binding: ChatRoomNonMembersItemBinding,
    val callbackCancelRequestJoinPrivateRoom: (room: Room, adapterPosition: Int) -> Unit,
    val callbackJoinPublicChannel: (room: Room, adapterPosition: Int) -> Unit,
    val callbackJoinRequest: (room: Room, adapterPosition: Int) -> Unit
) : ChatRoomsAdapter.BaseViewHolder<Room>(binding.root) {

    /**
     * Taken from the parent so resources and drawables resolve against the list's context.
     */
    private val context: Context = parent.context

    /**
     * A null or empty `requestId` means no pending request, so the row shows the join button
     * instead of the cancel button. The restricted and frozen steps run last so they can hide that
     * button whichever version was set.
     */
    override fun bind(item: Room) {
        if (!item.requestId.isNullOrEmpty()) {
            setupForCancelJoinRequest(binding, item)
        } else {
            setupForJoinRequest(binding, item)
        }
        setupForRoomInformation(binding, item)
        setupForOfflineCount(binding, item)
        setupForMutedChannel(binding, item)
        setupForRestrictedChannel(binding, item)
        setupForFrozenOrBannedChannel(binding, item)
    }

    private fun setupForRestrictedChannel(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {
        // Both branches set the status icon and the join button explicitly, so a recycled row does
        // not keep the warning state from a previously bound room.
        if (room.isRestricted) {
            binding.ivStatus.apply {
                val warningDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_warning_solid)
                warningDrawable?.let {
                    val color = ContextCompat.getColor(context, R.color.alert_red)
                    it.setTint(color)
                }
                setImageDrawable(warningDrawable)
                setVisibility(View.VISIBLE)
            }
            binding.ivAuthor.visibility = View.GONE
            binding.tvJoinButton.visibility = View.GONE
        } else {
            binding.ivStatus.visibility = View.GONE
            binding.tvJoinButton.visibility = View.VISIBLE
        }
    }


    private fun setupForFrozenOrBannedChannel(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {

        // When a room is both frozen and banned, the freeze icon and frozen text win. Only the ban
        // icon is tinted red. The status text replaces the description already set by
        // `setupForRoomInformation`.
        if (room.isFrozen || room.isBanned) {
            val freezeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_freeze_solid)
            val banDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ban)
            val color = ContextCompat.getColor(context, R.color.alert_red)
            banDrawable?.setTint(color)

            binding.ivStatus.apply {
                setImageDrawable(if (room.isFrozen) freezeDrawable else banDrawable)
                setVisibility(View.VISIBLE)
            }
            binding.tvRoomDescription.apply {
                setText(if (room.isFrozen) R.string.channel_frozen_by_the_admin_italics else R.string.banned_by_the_admin)
                setVisibility(View.VISIBLE)
            }
            // only leaders keep the click listener on a frozen or banned room
            if (room.myRank == null || room.myRank != StatusChoices.LEADER) {
                binding.wrapperLayout.setOnClickListener(null)
            }
            binding.ivAuthor.visibility = View.GONE
            binding.tvJoinButton.visibility = View.GONE
        }
    }

    private fun setupForMutedChannel(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {
        val isChannelMuted = room.isMuted
        // Muted rooms swap the timestamp for a mute icon. Both views are set in every case, so
        // recycled rows reset correctly.
        binding.tvLastMessageTimestamp.visibility = if (isChannelMuted) View.GONE else View.VISIBLE
        binding.ivIsMuted.visibility = if (isChannelMuted) View.VISIBLE else View.GONE
    }

    private fun setupForOfflineCount(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {
        binding.tvOfflineCount.apply {
            // The count text is always written, but the view only shows when the count is above
            // zero. A count of 0 leaves the row without a badge.
            setText(room.offlineMessageCount.toString())
            setVisibility(
                if (room.offlineMessageCount > 0) View.VISIBLE else View.GONE
            )
        }
    }

    private fun setupForJoinRequest(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {
        binding.tvJoinButton.apply {
            ThemeUtils.setBackgroundTintListColor(this, ColorHelper.getPrimaryColor())
            text = context.getString(R.string.join)
            // A private room gets the secret icon in the leading slot. A public room has that slot
            // cleared.
            setCompoundDrawablesWithIntrinsicBounds(
                if (room.isPublic) null else AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_secret
                ),
                null, null, null
            )
            setTextColor(ContextCompat.getColor(context, R.color.white))
            // The room's public flag is checked at click time. A public room is joined directly,
            // and any other room sends a join request.
            setOnClickListener {
                if (room.isPublic) {
                    callbackJoinPublicChannel(room, adapterPosition)
                } else {
                    callbackJoinRequest(room, adapterPosition)
                }
            }
        }
    }

    private fun setupForCancelJoinRequest(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {
        binding.tvJoinButton.apply {
            // the color resource reads as "#AARRGGBB"; drop the alpha part
            ThemeUtils.setBackgroundTintListColor(
                this,
                "#${context.resources.getString(R.color.lighter_grey).substring(3)}"
            )
            text = context.getString(R.string.cancel_request)
            // Clears the secret icon that `setupForJoinRequest` may have left when this row was
            // bound earlier.
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
            setOnClickListener {
                // Opens a confirmation dialog instead of cancelling right away.
                showCancelRequestAlert(this, room, adapterPosition)
            }
        }
    }

    private fun showCancelRequestAlert(
        view: TextView,
        room: Room,
        adapterPosition: Int
    ) {
        // Choosing yes calls the cancel callback without dismissing the dialog here. Choosing no
        // only dismisses it.
        ViewUtils.makeAlertDialog(
            view.context,
            R.string.chat_room_cancel_request,
            R.string.yes,
            { dialog, which ->
                callbackCancelRequestJoinPrivateRoom(room, adapterPosition)
            },
            R.string.no,
            { dialog, which ->
                dialog.dismiss()
            }
        ).show()
    }

    private fun setupForRoomInformation(
        binding: ChatRoomNonMembersItemBinding,
        room: Room
    ) {
        binding.tvRoomName.text = room.name

        binding.tvRoomDescription.text = room.description

        // The image value is handed to `loadUsingSharp` as it is, to be drawn at the sharp square
        // thumbnail size.
        room.image.also { roomPictureUrl ->
            loadUsingSharp(
                roomPictureUrl,
                binding.roomThumbnail,
                R.dimen.sharp_square_thumbnail_size,
                parent.context
            )
        }
    }
}
