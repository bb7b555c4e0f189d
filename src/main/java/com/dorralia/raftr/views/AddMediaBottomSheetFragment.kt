/*
 * Shows a bottom sheet of ways to add media: the device gallery, the camera, Pexels, GIF search,
 * and an option to remove the current media. The host supplies one callback per action plus
 * visibility flags. onCreateView inflates the layout, and onViewCreated tints the icons, picks the
 * label wording and wires the buttons. Each tap runs its callback and then closes the sheet.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentAddMediaBottomSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * By default the GIF and Pexels buttons are shown, remove is hidden, and video wording is used.
 */
class AddMediaBottomSheetFragment(
    private val callbackAddLocalMedia: () -> Unit,
    private val callbackTakePhoto: () -> Unit,
    private val callbackPexels: () -> Unit,
    private val callbackSearchGif: () -> Unit,
    private val callbackRemoveMedia: () -> Unit,
    private val isGifVisible: Boolean = true,
    private val isRemoveMediaVisible: Boolean = false,
    private val isPexelsVisible: Boolean = true,
    private val isVideoAllowed: Boolean = true,
) :
    BottomSheetDialogFragment() {
    /**
     * Set in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentAddMediaBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentAddMediaBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ThemeUtils.setImageTintColor(binding.photoIcon, ColorHelper.backgroundColor)
        ThemeUtils.setImageTintColor(binding.takePhotoIcon, ColorHelper.backgroundColor)
        ThemeUtils.setImageTintColor(binding.pexelsIcon, ColorHelper.backgroundColor)
        ThemeUtils.setImageTintColor(binding.gifIcon, ColorHelper.backgroundColor)
        // This flag only changes the wording of the two labels; the camera and gallery buttons
        // stay visible either way.
        if (isVideoAllowed) {
            binding.takePhotoLabel.text = getString(R.string.take_photo_or_video)
            binding.photoLabel.setText(R.string.upload_a_photo_or_video)
        } else {
            binding.takePhotoLabel.text = getString(R.string.take_a_new_photo)
            binding.photoLabel.setText(R.string.upload_a_photo)
        }
        binding.takePhotoButton.setOnClickListener { onTakePhoto() }
        binding.deviceButton.setOnClickListener { onPickFromGallery() }
        // GONE, not INVISIBLE, so a hidden button takes up no space in the sheet.
        binding.pexelsButton.visibility = if (isPexelsVisible) VISIBLE else GONE
        binding.pexelsButton.setOnClickListener { onPexelsButtonClicked() }
        binding.gifButton.visibility = if (isGifVisible) VISIBLE else GONE
        binding.gifButton.setOnClickListener { onSearchGif() }
        binding.removeMediaButton.visibility = if (isRemoveMediaVisible) VISIBLE else GONE
        binding.removeMediaButton.setOnClickListener { onRemoveMedia() }
    }

    /**
     * Each handler runs the host callback before dismissing. dismissAllowingStateLoss does not
     * throw if the fragment's state was already saved.
     */
    private fun onSearchGif() {
        callbackSearchGif.invoke()
        dismissAllowingStateLoss()
    }

    private fun onTakePhoto() {
        callbackTakePhoto.invoke()
        dismissAllowingStateLoss()
    }

    private fun onPexelsButtonClicked() {
        callbackPexels.invoke()
        dismissAllowingStateLoss()
    }

    private fun onPickFromGallery() {
        callbackAddLocalMedia.invoke()
        dismissAllowingStateLoss()
    }

    private fun onRemoveMedia() {
        callbackRemoveMedia.invoke()
        dismissAllowingStateLoss()
    }
}
