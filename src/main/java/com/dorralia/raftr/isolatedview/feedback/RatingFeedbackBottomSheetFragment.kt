/*
 * Shows a bottom sheet that asks the user to rate a post's event from one to five stars, with an
 * optional comment, and passes the result to a lambda the caller supplies. newInstance puts the
 * post in the arguments bundle and stores the lambda in a field. onViewCreated checks that field
 * before it reads the post and wires the star, cancel and send buttons. Each star tap records the
 * rating, repaints all five stars and calls enableSendButton, which styles the send button and
 * attaches the listener that submits and dismisses. Until a star is tapped, this class attaches no
 * listener to the send button.
 */
package com.dorralia.raftr.isolatedview.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRatingFeedbackBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class RatingFeedbackBottomSheetFragment :
    BaseBottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView, and read later by the click listeners and enableSendButton, which
     * all run after inflation.
     */
    private lateinit var binding: FragmentRatingFeedbackBinding
    /**
     * Kept only in memory and never put in the arguments bundle, so only newInstance sets it. It
     * receives the chosen rating and the comment, or null when there is no comment.
     */
    private lateinit var callbackSubmitFeedback: ((Int?, String?) -> Unit)
    /**
     * Null until a star is tapped, then 1 to 5; the send listener reads it at click time.
     */
    private var selectedRating: Int? = null

    companion object {
        private const val POST = "post"

        /**
         * The post goes into the arguments so it is saved with the fragment, but the lambda cannot
         * be saved that way and is set straight on the instance, so build the sheet through this
         * method.
         */
        fun newInstance(
            post: Post,
            callbackSubmitFeedback: ((Int?, String?) -> Unit)
        ): RatingFeedbackBottomSheetFragment {
            val arguments = Bundle().apply {
                this.putSerializable(POST, post)
            }
            val fragment = RatingFeedbackBottomSheetFragment()
            fragment.arguments = arguments
            fragment.callbackSubmitFeedback = callbackSubmitFeedback
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRatingFeedbackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun getViewModel(): BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A system-recreated sheet has no callback, so it closes instead of taking a rating.
        if (!::callbackSubmitFeedback.isInitialized) {
            dismiss()
            return
        }
        // The post is read only after the callback check, so a recreated sheet dismisses before it
        // touches its arguments.
        val arguments = requireArguments()
        val post = arguments.getSerializableCompat(POST, Post::class.java) as Post

        binding.apply {
            ThemeUtils.setTextColor(cancelButton, ColorHelper.primaryColor)
            // The event title is put into the string resource and the result is parsed as HTML, so
            // markup in the resource shows as styled text.
            title.text =
                HtmlCompat.fromHtml(getString(R.string.did_you_enjoy, post.event.title), HtmlCompat.FROM_HTML_MODE_LEGACY)

            // Stars fill from the left up to the one tapped. Tapping the third sets the rating to
            // 3, fills stars 1 to 3 and outlines 4 and 5, so a lower tap clears stars that a
            // higher tap filled earlier.
            rating1.setOnClickListener {
                selectedRating = 1
                rating1.setImageResource(R.drawable.rating_star_filled)
                rating2.setImageResource(R.drawable.rating_star_outline)
                rating3.setImageResource(R.drawable.rating_star_outline)
                rating4.setImageResource(R.drawable.rating_star_outline)
                rating5.setImageResource(R.drawable.rating_star_outline)
                enableSendButton()
            }

            rating2.setOnClickListener {
                selectedRating = 2
                rating1.setImageResource(R.drawable.rating_star_filled)
                rating2.setImageResource(R.drawable.rating_star_filled)
                rating3.setImageResource(R.drawable.rating_star_outline)
                rating4.setImageResource(R.drawable.rating_star_outline)
                rating5.setImageResource(R.drawable.rating_star_outline)
                enableSendButton()
            }

            rating3.setOnClickListener {
                selectedRating = 3
                rating1.setImageResource(R.drawable.rating_star_filled)
                rating2.setImageResource(R.drawable.rating_star_filled)
                rating3.setImageResource(R.drawable.rating_star_filled)
                rating4.setImageResource(R.drawable.rating_star_outline)
                rating5.setImageResource(R.drawable.rating_star_outline)
                enableSendButton()
            }

            rating4.setOnClickListener {
                selectedRating = 4
                rating1.setImageResource(R.drawable.rating_star_filled)
                rating2.setImageResource(R.drawable.rating_star_filled)
                rating3.setImageResource(R.drawable.rating_star_filled)
                rating4.setImageResource(R.drawable.rating_star_filled)
                rating5.setImageResource(R.drawable.rating_star_outline)
                enableSendButton()
            }

            rating5.setOnClickListener {
                selectedRating = 5
                rating1.setImageResource(R.drawable.rating_star_filled)
                rating2.setImageResource(R.drawable.rating_star_filled)
                rating3.setImageResource(R.drawable.rating_star_filled)
                rating4.setImageResource(R.drawable.rating_star_filled)
                rating5.setImageResource(R.drawable.rating_star_filled)
                enableSendButton()
            }

            cancelButton.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Runs on every star tap and replaces the send listener each time. The rating is read when
     * send is pressed, so the latest tap is the one submitted.
     */
    private fun enableSendButton() {
        ThemeUtils.setBackgroundTintListColor(binding.sendButton, ColorHelper.primaryColor)
        binding.sendButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        binding.sendButton.setOnClickListener {
            // An empty comment box gives null rather than an empty string, so the callback can
            // tell that no comment was written.
            val comment = if (binding.comment.text.isNullOrEmpty()) null else binding.comment.text.toString()
            callbackSubmitFeedback.invoke(selectedRating, comment)
            dismiss()
        }
    }
}
