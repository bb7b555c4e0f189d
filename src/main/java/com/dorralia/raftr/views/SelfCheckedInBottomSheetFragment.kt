/*
 * Shows a bottom sheet confirming that the given profile is checked in to the post's event. It
 * shows the profile image and a formatted description, and offers Done, event page and check-out
 * buttons. `newInstance` puts the `Post` and `Profile` into the arguments bundle and stores the
 * check-out callback directly on the instance. `onViewCreated` reads the arguments back, themes
 * and fills the views, and wires the buttons. Every button dismisses the sheet, and only check-out
 * also runs the callback first.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentSelfCheckedInBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp

class SelfCheckedInBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentSelfCheckedInBinding

    private lateinit var post: Post
    private lateinit var userCheckedIn: Profile
    /**
     * Held only in memory, not in the arguments bundle, so it is null unless the instance came
     * from `newInstance`; the safe call in `onCheckOutClicked` then skips it and the sheet just
     * dismisses.
     */
    private var callbackCheckOut: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSelfCheckedInBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The `as` casts throw if arguments are missing or lack a key, so the fragment must be
        // built with `newInstance`, which stores both values under these keys.
        post = arguments?.getSerializableCompat(POST, Post::class.java) as Post
        userCheckedIn =
            arguments?.getSerializableCompat(CHECK_IN, Profile::class.java) as Profile

        val event = post.event

        // The check-out button gets a solid primary background, while the event page button gets
        // the ten-percent tint of primary with primary text, so the two read as primary and
        // secondary actions.
        ThemeUtils.setViewBackgroundColor(binding.checkOutButton, ColorHelper.primaryColor)
        ThemeUtils.setViewBackgroundColor(
            binding.eventPageButton,
            ColorHelper.getTenPercentColor(
                ColorHelper.primaryColor
            )
        )
        ThemeUtils.setTextColor(binding.doneButton, ColorHelper.primaryColor)
        ThemeUtils.setTextColor(binding.eventPageButton, ColorHelper.primaryColor)

        loadUsingSharp(
            userCheckedIn.profileImage.url,
            binding.userImage,
            R.dimen.sharp_square_thumbnail_size,
            requireContext()
        )
        // The resource string is formatted with the event title and the check-in method label,
        // then parsed as legacy-mode HTML so any markup in the resource renders as styled text.
        binding.checkedInMethodTime.text = HtmlCompat.fromHtml(
            requireContext().getString(
                R.string.self_checked_in_description,
                event.title,
                ViewUtils.getEventCheckedInMethodLabel(
                    requireContext(),
                    userCheckedIn,
                )
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // Both conditions must hold; if checkout is disallowed or the window is closed, the button
        // is hidden and takes no layout space.
        binding.checkOutButton.isVisible = event.isCheckoutAllowed && event.isCheckOutWindowOpen()

        binding.doneButton.setOnClickListener { dismiss() }
        // Here the event page button only closes the sheet, like Done.
        binding.eventPageButton.setOnClickListener { dismiss() }
        binding.checkOutButton.setOnClickListener { onCheckOutClicked() }
    }

    /**
     * The callback runs before `dismiss()`, so the caller acts while this fragment is still
     * attached.
     */
    private fun onCheckOutClicked() {
        callbackCheckOut?.invoke()
        dismiss()
    }

    companion object {
        private const val POST = "post"
        private const val CHECK_IN = "check_in"

        /**
         * Use this factory method to create a new instance of
         * this bottom sheet fragment using the provided parameters.
         */
        fun newInstance(
            post: Post,
            userCheckIn: Profile,
            callbackCheckOut: () -> Unit
        ): SelfCheckedInBottomSheetFragment {
            // The keys match the ones `onViewCreated` reads; `Post` and `Profile` must be
            // `Serializable` for `putSerializable`.
            val args = Bundle().apply {
                putSerializable(POST, post)
                putSerializable(CHECK_IN, userCheckIn)
            }
            return SelfCheckedInBottomSheetFragment().apply {
                arguments = args
                callbackCheckOut.also {
                    this.callbackCheckOut = it
                }
            }
        }
    }
}
