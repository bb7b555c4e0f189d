/*
 * Bottom sheet telling the user that someone shared a chat room or a raft with them, with buttons
 * to accept or decline. A constructor fills in either the room (with isFollowingRaft) or the raft,
 * plus the sharer's name. onViewCreated then shows the matching image and a message with the room
 * or raft name and the user name in bold. Accepting posts a JoinChannel or FollowRaft event on the
 * shared bus and closes the sheet; the fragment itself does no joining or following.
 */
package com.dorralia.raftr.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.FragmentInvitedByBottomSheetBinding
import com.dorralia.raftr.events.FollowRaft
import com.dorralia.raftr.events.JoinChannel
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.loadUsingSharp
import io.noties.markwon.SpannableBuilder

class InvitedByBottomSheetFragment : BottomSheetDialogFragment {

    private var binding: FragmentInvitedByBottomSheetBinding? = null
    private var room: Room? = null
    /**
     * Only the room constructor can set this; when true, accepting joins the room's channel
     * instead of following a raft.
     */
    private var isFollowingRaft: Boolean = false
    private var raft: Raft? = null
    /**
     * Name of the person who shared, shown in bold at the end of the message; empty when the
     * no-argument constructor is used.
     */
    private val userName: String

    constructor(isFollowingRaft: Boolean, room: Room?, userName: String) {
        this.isFollowingRaft = isFollowingRaft
        this.room = room
        this.userName = userName
    }

    constructor(raft: Raft?, userName: String) {
        this.raft = raft
        this.userName = userName
    }

    /**
     * Used by the system when it recreates the sheet. With no room or raft, it closes at once.
     */
    constructor() {
        this.userName = ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentInvitedByBottomSheetBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Neither was provided, for example after the system recreated the sheet with the empty
        // constructor, so there is nothing to show.
        if (room == null && raft == null) {
            dismiss()
            return
        }
        val roomName: String
        if (room != null) {
            // A room with its own image shows it in roomImage and hides raftImage. Otherwise the
            // image of the room's raft goes into raftImage, and nothing is loaded when the room
            // has no raft.
            if (!TextUtils.isEmpty(room!!.image)) {
                binding!!.raftImage.visibility = View.GONE
                binding!!.roomImage.visibility = View.VISIBLE
                setImage(room!!.image, binding!!.roomImage)
            } else {
                room!!.raft?.let { setImage(EntityUtils.getRaftImageUrl(it), binding!!.raftImage) }
            }
            roomName = ChatUtils.getChatRoomName(room!!)
        } else {
            setImage(EntityUtils.getRaftImageUrl(raft), binding!!.raftImage)
            roomName = raft!!.name
        }
        // Bold span over the whole string, from 0 to length, with no extra span flags.
        val roomNameSpan = SpannableString(roomName).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, 0) }
        val userNameSpan = SpannableString(userName).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, 0) }
        // The message reads: shared text, room or raft name, the "by" text chosen by whether a
        // room is shown, then the user name, with single spaces between them.
        binding!!.message.text = SpannableBuilder().apply {
            append(requireActivity().getString(R.string.dialog_shared_room))
            append(" ")
            append(roomNameSpan)
            append(" ")
            append( requireActivity().getString(if (room != null) R.string.dialog_shared_room_by else R.string.dialog_shared_raft_by))
            append(" ")
            append(userNameSpan)
        }.text()
        binding!!.declineButton.setOnClickListener {
            dismiss()
        }
        binding!!.acceptButton.setOnClickListener {
            // isFollowingRaft can only be true through the room constructor, and the check above
            // means room is non-null in that case.
            if (isFollowingRaft) {
                BusProvider.getInstance().post(JoinChannel(room!!.pk.toLong()))
            } else {
                // Follows the room's raft when it has one, otherwise the raft passed to the
                // constructor.
                BusProvider.getInstance().post(FollowRaft((room?.raft ?: raft)!!.pk.toLong()))
            }
            dismiss()
        }
    }

    /**
     * Loads the image through the loadUsingSharp extension at the square profile size; a null
     * image is passed on unchanged.
     */
    private fun setImage(image: String?, imageView: ImageView) {
        requireContext().let {
            image.loadUsingSharp(
                imageView,
                R.dimen.sharp_square_profile_size,
                it
            )
        }
    }

    /**
     * Navigates to the raft front page with the pk under raft_pk, the same key
     * InvitePeopleFragment uses for that destination.
     */
    fun navigateToRaftFrontPageFragment(pk: Int) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", pk)
        findNavController().navigate(R.id.action_invitedByBottomSheetFragment_to_raftFrontPageFragment, bundle)
    }
}
