/*
 * Builds a bottom sheet from a Post and a Profile that newInstance stores as serialized arguments.
 * onViewCreated reads both back and tints the two buttons with the primary color. It then loads
 * the attendee's picture and writes an HTML description from the event title, the formatted
 * check-out time and an explanation string. Both buttons only dismiss the sheet.
 */
package com.dorralia.raftr.isolatedview.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCheckOutCompletedBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import java.text.SimpleDateFormat
import java.util.Locale

/** Tells an attendee they were checked out automatically when the event ended, and when. */
class AutomaticCheckOutBottomSheetFragment : BaseBottomSheetDialogFragment() {
    private lateinit var binding: FragmentCheckOutCompletedBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCheckOutCompletedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the sheet was not built through newInstance, and the
        // non-null cast fails if nothing is stored under the key.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post
        val attendee = requireArguments().getSerializableCompat(PROFILE, Profile::class.java) as Profile
        ThemeUtils.setBackgroundTintListColor(binding.okButton, ColorHelper.primaryColor)
        ThemeUtils.setTextColor(binding.eventPageButton, ColorHelper.primaryColor)
        attendee.profileImage.url.loadUsingSharp(binding.userImage, R.dimen.sharp_square_thumbnail_size, requireContext())
        // h:mma formats 15:05 as 3:05PM in an English locale, and the AM/PM marker follows the
        // device locale; with no check-out date the time is left blank in the message.
        val checkOutTime = attendee.checkOutDate?.let { SimpleDateFormat("h:mma", Locale.getDefault()).format(it) } ?: ""
        // The two strings are joined with a space before parsing, so markup in either resource is
        // rendered; legacy mode separates block elements more widely than compact mode.
        binding.checkOutDescription.text = HtmlCompat.fromHtml(
            getString(R.string.you_qr_checked_out_of, post.event.title, checkOutTime) + " " +
                getString(R.string.automatic_check_out_explanation),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // The description is filled in first, and only then does it replace the progress bar.
        binding.checkOutDescription.visibility = View.VISIBLE
        binding.progressBar.visibility = View.GONE
        binding.okButton.setOnClickListener { dismiss() }
        binding.eventPageButton.setOnClickListener { dismiss() }
    }

    /**
     * No view model: the sheet shows only what its arguments carry.
     */
    override fun getViewModel(): BaseViewModel? = null

    companion object {
        private const val POST = "post"
        private const val PROFILE = "profile"

        /**
         * Both objects go in as Serializable and are read back in onViewCreated under the same two
         * keys.
         */
        fun newInstance(post: Post, profile: Profile) = AutomaticCheckOutBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putSerializable(POST, post)
                putSerializable(PROFILE, profile)
            }
        }
    }
}
