/*
 * Shows the photo actions for one of a raft's image fields and reports the user's choice over the
 * shared bus. imageField goes unchanged into the edit, take-photo and gallery events, so
 * subscribers can tell which image to change. A value of 1 also switches the title and camera
 * label to the cover wording and shows the remove row. The remove row asks for confirmation in an
 * alert dialog before posting RemoveCoverEvent. Every action closes the sheet with
 * dismissAllowingStateLoss.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentEditRaftIconBottomSheetBinding
import com.dorralia.raftr.events.raftsettings.EditPhotoForRaftEvent
import com.dorralia.raftr.events.raftsettings.OpenGalleryForRaftEvent
import com.dorralia.raftr.events.raftsettings.RemoveCoverEvent
import com.dorralia.raftr.events.raftsettings.TakePhotoForRaftEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils

/**
 * raftName is used only in the remove-confirmation message, and showEdit controls whether the edit
 * row is shown.
 */
class RaftIconBottomSheetFragment(
    private val raftName: String?,
    private val imageField: Int,
    private val showEdit: Boolean,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentEditRaftIconBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentEditRaftIconBottomSheetBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Field 1 is the raft cover media
        if (imageField == 1) {
            binding.editIconMenuTitle.setText(R.string.edit_raft_cover)
            binding.editIconRemove.visibility = View.VISIBLE
            binding.takePhotoLabel.setText(R.string.take_photo_or_video)
        }

        // When showEdit is false, the edit container keeps its layout visibility and gets no click
        // listener.
        if (showEdit) {
            binding.editModifyContainer.visibility = View.VISIBLE
            binding.editModifyContainer.setOnClickListener { onEditPhoto() }
        }

        binding.editIconTakePhotoContainer.setOnClickListener { onTakePhoto() }
        binding.editIconGalleryContainer.setOnClickListener { onPickFromGallery() }
        binding.editIconRemove.setOnClickListener { onRemoveClicked() }
    }

    private fun onEditPhoto() {
        BusProvider.getInstance().post(EditPhotoForRaftEvent(imageField))
        // dismissAllowingStateLoss lets the dismiss go through even after the host's state has
        // been saved, where a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    private fun onTakePhoto() {
        BusProvider.getInstance().post(TakePhotoForRaftEvent(imageField))
        dismissAllowingStateLoss()
    }

    private fun onPickFromGallery() {
        BusProvider.getInstance().post(OpenGalleryForRaftEvent(imageField))
        dismissAllowingStateLoss()
    }

    private fun onRemoveClicked() {
        // Only the positive button posts RemoveCoverEvent. Cancel closes just the alert and leaves
        // the sheet open.
        ViewUtils.makeAlertDialog(
            activity,
            getString(R.string.remove_cover_media_title),
            getString(R.string.remove_cover_media_message, raftName),
            R.string.post_dialog_positive,
            { dialog, _ ->
                BusProvider.getInstance().post(RemoveCoverEvent())
                dialog.dismiss()
                // The alert is closed first and then the sheet itself, so neither stays on screen
                // after the removal is confirmed.
                dismissAllowingStateLoss()
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            },
            true,
        ).show()
    }
}
