/*
 * Shows a bottom sheet of ways to add content to a chat message. Each of its seven buttons posts
 * an event with the room and message detail on the shared bus, then closes the sheet. newInstance
 * packs the flags and objects into the arguments bundle. onCreateView reads them back and hides
 * buttons that do not apply, and onViewCreated then wires the listeners to the inflated binding.
 */
package com.dorralia.raftr.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.FragmentAddMediaDialogBinding
import com.dorralia.raftr.events.chat.AddMessageAttachmentEvent
import com.dorralia.raftr.events.chat.AddPexelsToMessageEvent
import com.dorralia.raftr.events.messages.CreateChatPollEvent
import com.dorralia.raftr.events.messages.CreateChatPostEvent
import com.dorralia.raftr.events.messages.SelectChooseGifForMessageEvent
import com.dorralia.raftr.events.messages.SelectMediaFromGalleryEvent
import com.dorralia.raftr.events.messages.SelectTakePhotoForMessageEvent
import com.dorralia.raftr.utils.BusProvider

/**
 * Dialog for selection of media options.
 */
class AddMediaDialog : BottomSheetDialogFragment() {

    /**
     * Stays null when no arguments were supplied; the null is passed unchanged into every posted
     * event.
     */
    private var room: Room? = null
    private var messageDetail: MessageDetail? = null
    private var hasMedia: Boolean = false

    /**
     * Assigned in onCreateView, which runs before onViewCreated, so the listeners below can rely
     * on it being set.
     */
    private lateinit var binding: FragmentAddMediaDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentAddMediaDialogBinding.inflate(inflater, container, false)

        // A dialog built without newInstance has no arguments, so every button stays visible and
        // the events carry nulls.
        if (arguments != null) {
            // The literal keys "room" and "messageDetail" must match those written in newInstance.
            room = requireArguments().getSerializable("room") as Room?
            hasMedia = requireArguments().getBoolean(HAS_MEDIA, false)
            messageDetail = requireArguments().getSerializable("messageDetail") as MessageDetail?

            // Hide EVENTS and POLLS for DMs and Edits
            if (requireArguments().getBoolean(IS_DM, false) ||
                requireArguments().getBoolean(IS_EDIT, false)
            ) {
                // For example, isDM=true, editing=false and hasMedia=true hide poll, event and
                // attachment, leaving media, GIF, photo and Pexels.
                binding.createPollButton.visibility = View.GONE
                binding.createEventButton.visibility = View.GONE
            }

            // Hide attachments if we have media already
            if (hasMedia) {
                binding.createAttachmentButton.visibility = View.GONE
            }
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners
        binding.createPollButton.setOnClickListener { onCreatePoll() }
        binding.createEventButton.setOnClickListener { onCreateEvent() }
        // Every handler posts before calling dismiss, so the choice is handed to bus subscribers
        // before the sheet closes.
        binding.createMediaButton.setOnClickListener {
            BusProvider.getInstance().post(SelectMediaFromGalleryEvent(room, messageDetail))
            dismiss()
        }
        binding.createGifButton.setOnClickListener {
            BusProvider.getInstance().post(SelectChooseGifForMessageEvent(room, messageDetail))
            dismiss()
        }
        binding.createPhotoButton.setOnClickListener {
            BusProvider.getInstance().post(SelectTakePhotoForMessageEvent(room, messageDetail))
            dismiss()
        }
        binding.createAttachmentButton.setOnClickListener {
            BusProvider.getInstance().post(AddMessageAttachmentEvent(room, messageDetail))
            dismiss()
        }
        binding.pexelsButton.setOnClickListener {
            BusProvider.getInstance().post(AddPexelsToMessageEvent(room, messageDetail))
            dismiss()
        }
    }

    private fun onCreateEvent() {
        // The event button is routed to a chat post event rather than a separate event type.
        BusProvider.getInstance().post(CreateChatPostEvent(room, messageDetail))
        dismiss()
    }

    private fun onCreatePoll() {
        BusProvider.getInstance().post(CreateChatPollEvent(room, messageDetail))
        dismiss()
    }

    companion object {
        private const val IS_DM = "isDM"
        private const val IS_EDIT = "isEdit"
        private const val HAS_MEDIA = "hasMedia"
        /**
         * Writes the flags under the private key constants and the nullable objects as
         * serializables, the exact form onCreateView reads back.
         */
        fun newInstance(
            isDM: Boolean,
            editing: Boolean,
            hasMedia: Boolean,
            messageDetail: MessageDetail?,
            room: Room?
        ): AddMediaDialog {
            val args = Bundle()
            args.putBoolean(IS_DM, isDM)
            args.putBoolean(IS_EDIT, editing)
            args.putBoolean(HAS_MEDIA, hasMedia)
            args.putSerializable("room", room)
            args.putSerializable("messageDetail", messageDetail)
            val fragment = AddMediaDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
