/*
 * Shows a bottom sheet confirming a finished check-out, built from a Post and a Profile that
 * newInstance packs into the argument Bundle. onViewCreated reads both back, tints the buttons and
 * progress bar with the primary colour and loads the user's image. Only for a QR-scan check-out
 * does it show the event title and a formatted check-out time. It then starts a ten-second
 * progress animation and posts a matching delayed dismiss on a main-thread handler. onDestroyView
 * removes that pending dismiss and cancels the animator, so neither outlives the view.
 */
package com.dorralia.raftr.isolatedview.checkout

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Event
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

class CheckOutCompletedBottomSheetFragment : BaseBottomSheetDialogFragment() {
    private lateinit var binding: FragmentCheckOutCompletedBinding
    private lateinit var post: Post
    private lateinit var profileWithCheckIn: Profile
    /**
     * Runs the delayed auto-dismiss on the main thread; onDestroyView clears all of its callbacks,
     * so anything posted here is dropped when the view goes away.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroyView can cancel a running animation; it is null before
     * setProgressBarAnimation runs and after teardown.
     */
    private var progressAnimator: ObjectAnimator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCheckOutCompletedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment has no arguments, and the cast throws if a key
        // is missing, so instances must come from newInstance, which puts both keys.
        post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post
        profileWithCheckIn = requireArguments().getSerializableCompat(PROFILE, Profile::class.java) as Profile
        ThemeUtils.setBackgroundTintListColor(binding.okButton, ColorHelper.primaryColor)
        ThemeUtils.setBackgroundTintListColor(
            binding.eventPageButton,
            ColorHelper.getTenPercentColor(ColorHelper.primaryColor)
        )
        ThemeUtils.setTextColor(binding.eventPageButton, ColorHelper.primaryColor)
        ThemeUtils.setProgressBarTintListColor(binding.progressBar, ColorHelper.primaryColor)
        profileWithCheckIn.profileImage.url.loadUsingSharp(
            binding.userImage,
            R.dimen.sharp_square_thumbnail_size,
            requireContext()
        )
        // Any check-out method other than QR_Scan hides the description entirely, and GONE also
        // removes the space it takes in the layout.
        if (profileWithCheckIn.checkOutMethod == Event.CheckInMethod.QR_Scan) {
            // h:mma gives 12-hour time with an am/pm marker and no space, so a check-out at 15:05
            // formats as 3:05PM in an English locale; the marker text follows the device locale.
            val sdf = SimpleDateFormat("h:mma", Locale.getDefault())
            val checkOutTime = sdf.format(profileWithCheckIn.checkOutDate)
            // The string resource takes the event title and the time as format arguments, and the
            // result is parsed as HTML, so markup in the resource renders as styling.
            binding.checkOutDescription.text = HtmlCompat.fromHtml(
                getString(R.string.you_qr_checked_out_of, post.event.title, checkOutTime),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            binding.checkOutDescription.visibility = View.VISIBLE
        } else {
            binding.checkOutDescription.visibility = View.GONE
        }
        binding.okButton.setOnClickListener { dismiss() }
        // Both buttons only close the sheet.
        binding.eventPageButton.setOnClickListener { dismiss() }
        setProgressBarAnimation()
    }

    private fun setProgressBarAnimation() {
        // Resetting to 0 makes the animation always fill the bar from empty.
        binding.progressBar.progress = 0
        progressAnimator = getAnimationForProgressBar(binding.progressBar).also { it.start() }
        // Close the sheet automatically once the progress bar has run its course
        handler.postDelayed({ dismiss() }, PROGRESS_DELAY)
    }

    /**
     * ofInt drives the bar's progress setter from its current value up to 1000 over 10000 ms;
     * DecelerateInterpolator makes it fill quickly at first and slow down near the end.
     */
    private fun getAnimationForProgressBar(progressBar: ProgressBar): ObjectAnimator =
        ObjectAnimator.ofInt(
            progressBar,
            "progress",
            1000
        ).apply {
            duration = 10000
            interpolator = DecelerateInterpolator()
        }

    override fun onDestroyView() {
        // Passing null removes every pending callback, including the auto-dismiss, so it cannot
        // fire after the view is gone; cancelling the animator stops it from setting progress on a
        // destroyed ProgressBar.
        handler.removeCallbacksAndMessages(null)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroyView()
    }

    override fun getViewModel(): BaseViewModel? = null

    companion object {
        private const val POST = "post"
        private const val PROFILE = "profile"
        /**
         * Equal to the animator's 10000 ms duration, so the sheet closes as the bar finishes
         * filling.
         */
        private const val PROGRESS_DELAY = 10000L

        fun newInstance(
            post: Post,
            profile: Profile
        ): CheckOutCompletedBottomSheetFragment =
            CheckOutCompletedBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(POST, post)
                    putSerializable(PROFILE, profile)
                }
            }
    }
}
