/*
 * Offers adding media or removing one item as a bottom sheet. newInstance keeps the item, the four
 * callbacks and the add flag in fields, and onViewCreated wires the two rows. Each tap closes the
 * sheet before its callback runs. Removal picks the callback by the item's runtime type.
 */
package com.dorralia.raftr.composer.media

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentIsolatedMediaOptionsBinding

/**
 * Options for one media item: add more, or remove it. Removing calls the callback of the item's
 * kind: a picked file (Uri), an uploaded image or an uploaded video.
 */
class IsolatedMediaOptionsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentIsolatedMediaOptionsBinding
    /**
     * Held as Any so one sheet can serve a picked Uri, an ImageResponse or a VideoResponse.
     */
    private var media: Any? = null
    private var onAddMedia: () -> Unit = {}
    private var onRemoveImage: (Uri) -> Unit = {}
    private var onRemoveUploadedImage: (ImageResponse?) -> Unit = {}
    private var onRemoveUploadedVideo: () -> Unit = {}
    private var showAddOption = true

    companion object {
        fun newInstance(
            mediaWrapper: Any,
            handleAddMediaClicked: () -> Unit,
            handleRemoveImageClicked: (Uri) -> Unit,
            handleRemoveUploadedImage: (ImageResponse?) -> Unit,
            handleRemoveUploadedVideo: () -> Unit,
            showAddMediaOption: Boolean
        ) = IsolatedMediaOptionsBottomSheetFragment().apply {
            media = mediaWrapper
            onAddMedia = handleAddMediaClicked
            onRemoveImage = handleRemoveImageClicked
            onRemoveUploadedImage = handleRemoveUploadedImage
            onRemoveUploadedVideo = handleRemoveUploadedVideo
            showAddOption = showAddMediaOption
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentIsolatedMediaOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the add row is hidden, removal is the only option left.
        binding.addMediaOption.visibility = if (showAddOption) View.VISIBLE else View.GONE
        binding.addMediaOption.setOnClickListener {
            dismiss()
            onAddMedia()
        }
        // Only a Uri, an ImageResponse or a VideoResponse reaches a callback. For any other
        // object, the tap just closes the sheet. The uploaded video callback gets no argument,
        // while the other two receive the item itself.
        binding.removeOption.setOnClickListener {
            dismiss()
            when (val item = media) {
                is Uri -> onRemoveImage(item)
                is ImageResponse -> onRemoveUploadedImage(item)
                is VideoResponse -> onRemoveUploadedVideo()
            }
        }
    }
}
