/*
 * A bottom sheet of actions for either a group room or a direct conversation: leave or hide, mute
 * or unmute, mark as read, view info and notification settings. The target comes in through a
 * constructor and is kept only in plain fields. onViewCreated sets labels and visibility from the
 * target and wires each row to a private handler. Each handler posts one event on the shared bus.
 * The leave, mute and mark-read handlers also call the matching host callback when the target is a
 * room. Every handler then dismisses the sheet.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.FragmentChannelOptionsBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.StartChannelInfoEvent
import com.dorralia.raftr.events.messages.HideDMConversationEvent
import com.dorralia.raftr.events.messages.LeaveChannelEvent
import com.dorralia.raftr.events.messages.MarkChannelAsReadEvent
import com.dorralia.raftr.events.messages.MarkConversationAsReadEvent
import com.dorralia.raftr.events.messages.MuteChannelEvent
import com.dorralia.raftr.events.messages.MuteDMConversationEvent
import com.dorralia.raftr.events.messages.OpenNotificationSettingsEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.isMuted
import org.koin.android.ext.android.inject

/**
 * Shows options for either a channel or a direct conversation. Each constructor but the empty
 * one sets exactly one of channel and userProfile, and every handler branches on which one is
 * non-null.
 */
class ChannelOptionsBottomSheetFragment : BottomSheetDialogFragment {

    /**
     * Opens the sheet for a direct conversation with this profile; in this mode the leave row is
     * relabeled and hides the conversation instead.
     */
    constructor(profile: Profile) {
        channel = null
        userProfile = profile
    }

    /**
     * Opens the sheet for a room; only in this mode are the four room callbacks ever invoked.
     */
    constructor(room: Room) {
        channel = room
        userProfile = null
    }

    /**
     * Used by the system when it recreates the sheet. With neither set, it closes at once.
     */
    constructor()

    private var channel: Room? = null
    private var userProfile: Profile? = null

    private lateinit var binding: FragmentChannelOptionsBinding

    /**
     * Optional hooks the host sets after construction. Each is called with the room right after
     * its bus event is posted, and a null hook is simply skipped.
     */
    var callbackLeaveRoom: ((room: Room) -> Unit)? = null
    var callbackMuteRoom: ((room: Room) -> Unit)? = null
    var callbackUnMuteRoom: ((room: Room) -> Unit)? = null
    var callbackMarkRoomAsRead: ((room: Room) -> Unit)? = null
    /**
     * Koin-injected storage, read only to supply the user's own profile to the
     * notification-settings analytics call.
     */
    private val sharedPreferences: RaftrData by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is lateinit, so every view access in onViewCreated relies on this inflation
        // having run first.
        binding = FragmentChannelOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (channel == null && userProfile == null) {
            dismiss()
            return
        }

        // Channel takes precedence.
        if(channel != null) {
            // The label follows the room's current mute state; for example, a muted room shows the
            // unmute string formatted with the name ChatUtils derives for it.
            if(channel!!.isMuted) {
                binding.muteButtonLabel.text = getString(
                    R.string.unmute_name,
                    ChatUtils.getChatRoomName(channel!!)
                )
            } else {
                binding.muteButtonLabel.text = getString(
                    R.string.mute_name,
                    ChatUtils.getChatRoomName(channel!!)
                )
            }


            // The leave row is only hidden; its click listener below is still attached.
            if (channel!!.myRank == StatusChoices.LEADER || channel!!.isDefaultChannel) {
                // Hide for leaders and default channels.
                binding.leaveChannelButton.visibility = View.GONE
        }

            // Only a count of exactly zero hides the mark-read row.
            if (channel!!.offlineMessageCount == 0) {
                // Hide because there are no unread messages to mark as read.
                binding.markReadButton.visibility = View.GONE
            }
            binding.leaveChannelButton.setOnClickListener {
                onLeaveChannelClicked()
            }
        } else if(userProfile != null) {
            // In conversation mode the leave row is reused as a hide-conversation action.
            binding.leaveLabel.setText(R.string.hide_conversation)
            binding.leaveChannelButton.setOnClickListener {
                onHideConversationClicked()
            }

            // Same mute and unmute label choice as for rooms, but driven by the profile's
            // notification flag and its display name.
            if(userProfile!!.areNotificationsMuted()) {
                binding.muteButtonLabel.text = getString(
                    R.string.unmute_name,
                    userProfile!!.name
                )
            } else {
                binding.muteButtonLabel.text = getString(
                    R.string.mute_name,
                    userProfile!!.name
                )
            }

            // The info row opens the profile here; the handler posts ProfileClicked instead of
            // StartChannelInfoEvent.
            binding.viewInfoLabel.setText(R.string.view_profile)

            if(userProfile!!.unreadCount == 0) {
                // Hide because there are no unread messages to mark as read.
                binding.markReadButton.visibility = View.GONE
            }
        }

        // These three listeners serve both modes, so each handler checks channel again to pick its
        // event.
        binding.viewInfoButton.setOnClickListener {
            onViewChannelInfoClicked()
        }

        binding.muteChannelButton.setOnClickListener {
            onMuteChannelClicked()
        }

        binding.markReadButton.setOnClickListener {
            onMarkAsReadClicked()
        }

        binding.notificationsSettingsButton.setOnClickListener {
            onNotificationsSettingsClicked()
        }
    }

    private fun onHideConversationClicked() {
        // This listener is attached only in the profile branch, and the fields are private and set
        // only by the constructors, so userProfile is non-null here.
        BusProvider.getInstance().post(HideDMConversationEvent(userProfile!!))
        dismiss()
    }

    private fun onViewChannelInfoClicked() {
        if(channel != null) {
            BusProvider.getInstance().post(StartChannelInfoEvent(channel!!))
        } else {
            // The profile is identified to listeners by its pk, name and image URL rather than by
            // the object itself.
            BusProvider.getInstance().post(
                ProfileClicked(
                    userProfile!!.pk,
                    userProfile!!.name,
                    userProfile!!.profileImage.url
                )
            )
        }
        dismiss()
    }

    private fun onMuteChannelClicked() {
        if(channel != null) {
            // The same MuteChannelEvent is posted for both directions. Only the callback choice
            // depends on isMuted at click time: a muted room calls the unmute hook, otherwise the
            // mute hook is called.
            BusProvider.getInstance().post(MuteChannelEvent(channel!!))

            if(channel!!.isMuted) {
                callbackUnMuteRoom?.invoke(channel!!)
            } else {
                callbackMuteRoom?.invoke(channel!!)
            }
        } else {
            BusProvider.getInstance().post(MuteDMConversationEvent(userProfile!!))
        }
        dismiss()
    }

    private fun onMarkAsReadClicked() {
        // Both targets are passed to analytics, and one of them is always null; the action and
        // source strings are fixed.
        Analytics.with(requireContext()).track(
            TrackChannels.onChatGroupReadStatusUpdated(
                userProfile,
                channel,
                "MARK_READ",
                source = "Home Chat"
            )
        )
        if(channel != null) {
            BusProvider.getInstance().post(MarkChannelAsReadEvent(channel!!))
            callbackMarkRoomAsRead?.invoke(channel!!)
        } else {
            // The conversation is identified by the profile's pk and name, with a constant false
            // flag.
            BusProvider.getInstance().post(MarkConversationAsReadEvent(
                userProfile?.pk,
                userProfile?.name,
                false
            ))
        }
        dismiss()
    }

    private fun onNotificationsSettingsClicked() {
        // Settings are app-wide, so tracking uses the user's own stored profile rather than the
        // sheet's target.
        Analytics.with(requireContext()).track(
            TrackNotification.onNotificationSettingsViewed(
                sharedPreferences.ownProfile, "MENU_HOME_CHAT"
            )
        )
        BusProvider.getInstance().post(OpenNotificationSettingsEvent())
        dismiss()
    }

    private fun onLeaveChannelClicked() {
        // This listener is set only in the room branch, so channel is non-null here.
        BusProvider.getInstance().post(LeaveChannelEvent(channel!!))
        callbackLeaveRoom?.invoke(channel!!)
        dismiss()
    }
}
