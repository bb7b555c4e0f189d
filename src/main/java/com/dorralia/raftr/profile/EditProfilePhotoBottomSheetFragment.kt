/*
 * Bottom-sheet menu with three profile-photo actions: pick from the gallery, take a selfie or
 * remove the current image. newInstance builds the fragment and stores the three callbacks and the
 * remove-option flag in fields. onViewCreated then wires each option's container to run its
 * callback and close the sheet, and shows or hides the remove option based on the flag.
 */
package com.dorralia.raftr.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentEditProfilePhotoBottomSheetBinding

class EditProfilePhotoBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set only by newInstance and held only in memory; when null, a click just dismisses the
     * sheet.
     */
    private var callbackUploadPhoto: (() -> Unit)? = null
    private var callbackTakeSelfie: (() -> Unit)? = null
    private var callbackRemoveImage: (() -> Unit)? = null
    private var hasRemoveImageOption: Boolean? = false
    private lateinit var binding: FragmentEditProfilePhotoBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentEditProfilePhotoBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            galleryContainer.setOnClickListener {
                callbackUploadPhoto?.invoke()
                // The callback runs before dismiss, while the sheet is still shown.
                dismiss()
            }

            photoContainer.setOnClickListener {
                callbackTakeSelfie?.invoke()
                dismiss()
            }

            // A null flag skips this and leaves removeContainer at the layout's visibility; the
            // click listener below is attached either way.
            hasRemoveImageOption?.let {
                removeContainer.visibility = if (it) View.VISIBLE else View.GONE
            }

            removeContainer.setOnClickListener {
                callbackRemoveImage?.invoke()
                dismiss()
            }
        }
    }

    companion object {
        /**
         * Use this instead of the constructor: a plain instance has no callbacks, so its options
         * only dismiss.
         */
        fun newInstance(
            callbackUploadPhoto: () -> Unit,
            callbackTakeSelfie: () -> Unit,
            callbackRemoveImage: () -> Unit,
            hasRemoveImageOption: Boolean?
        ): EditProfilePhotoBottomSheetFragment {

            return EditProfilePhotoBottomSheetFragment().apply {
                this.callbackUploadPhoto = callbackUploadPhoto
                this.callbackTakeSelfie = callbackTakeSelfie
                this.callbackRemoveImage = callbackRemoveImage
                this.hasRemoveImageOption = hasRemoveImageOption
            }
        }
    }

}
