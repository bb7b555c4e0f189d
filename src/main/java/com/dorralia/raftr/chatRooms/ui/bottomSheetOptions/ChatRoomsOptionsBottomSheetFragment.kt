/*
 * Bottom sheet with the options for one channel of the raft list. It shows only the choices that
 * apply to the room. On a tap it passes the choice, with the room's list position, to the view
 * model shared with the activity, and then closes. The list screen observes the resulting state to
 * act on it.
 */
package com.dorralia.raftr.chatRooms.ui.bottomSheetOptions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.chatRooms.ui.ChatRoomsViewModel
import com.dorralia.raftr.databinding.FragmentChannelOptionsBinding
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.StatusChoices
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import com.dorralia.raftr.utils.isMuted

/** The options of one channel of the raft's list; each choice goes to the shared list view model. */
class ChatRoomsOptionsBottomSheetFragment(
    private val room: Room? = null,
    private val adapterPosition: Int = 0
) : BottomSheetDialogFragment() {

    /**
     * The view model is scoped to the activity, so the list screen observing the same instance
     * receives the states this sheet posts.
     */
    private val viewModel: ChatRoomsViewModel by sharedViewModel(owner = { requireActivity() })
    private lateinit var binding: FragmentChannelOptionsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChannelOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no room, so it closes at once.
        if (room == null) {
            dismiss()
            return
        }
        val name = ChatUtils.getChatRoomName(room)
        // The label names the room and reads unmute for a muted room and mute otherwise, matching
        // the state onMuteRoomClick will post.
        binding.muteButtonLabel.text = getString(if (room.isMuted) R.string.unmute_name else R.string.mute_name, name)
        // Leaders and the default channel get no leave option; for every other room the button
        // stays visible.
        if (room.myRank == StatusChoices.LEADER || room.isDefaultChannel) binding.leaveChannelButton.visibility = View.GONE
        // With no offline messages, mark as read is hidden; any other count keeps it.
        if (room.offlineMessageCount == 0) binding.markReadButton.visibility = View.GONE

        binding.viewInfoButton.setOnClickListener { choose { viewModel.onOpenChannelInfo(room) } }
        binding.muteChannelButton.setOnClickListener { choose { viewModel.onMuteRoomClick(room, adapterPosition) } }
        binding.markReadButton.setOnClickListener { choose { viewModel.onMarkRoomAsRead(room, adapterPosition) } }
        binding.notificationsSettingsButton.setOnClickListener { choose { viewModel.onOpenNotificationsSettings() } }
        binding.leaveChannelButton.setOnClickListener { choose { viewModel.onLeaveRoom(room, adapterPosition) } }
    }

    /**
     * The choice is posted before dismiss, so it reaches the view model even though the sheet
     * closes right after.
     */
    private fun choose(action: () -> Unit) {
        action()
        dismiss()
    }
}
