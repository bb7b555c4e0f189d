/*
 * Shows a bottom sheet that asks the user to pick one of five score icons for a post's event, with
 * an optional comment, and passes the choice to a lambda the caller supplies. newInstance stores
 * the post in the arguments and the lambda in a field. onViewCreated tints the icons, sets the
 * title and wires each icon and the cancel and send buttons. Tapping an icon records its number,
 * puts a grey circle behind that icon alone and calls enableSendButton, which attaches the
 * listener that submits and dismisses. Only the chosen icon is highlighted, not every icon up to
 * it.
 */
package com.dorralia.raftr.isolatedview.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentSatisfactionFeedbackBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class SatisfactionFeedbackBottomSheetFragment : BaseBottomSheetDialogFragment() {
    private lateinit var binding: FragmentSatisfactionFeedbackBinding
    /**
     * Kept only in memory and set only by newInstance, so a sheet rebuilt from saved state lacks
     * it. It receives the score and the comment, or null when there is no comment.
     */
    private lateinit var callbackSubmitFeedback: ((Int?, String?) -> Unit)
    /**
     * Null until an icon is tapped, then 1 to 5.
     */
    private var selectedRating: Int? = null

    companion object {
        private const val POST = "post"

        /**
         * The post goes into the arguments so it survives with the fragment, while the lambda is
         * set straight on the instance, so build the sheet through this method.
         */
        fun newInstance(
            post: Post,
            callbackSubmitFeedback: ((Int?, String?) -> Unit)
        ): SatisfactionFeedbackBottomSheetFragment {
            val arguments = Bundle().apply {
                this.putSerializable(POST, post)
            }
            val fragment = SatisfactionFeedbackBottomSheetFragment()
            fragment.arguments = arguments
            fragment.callbackSubmitFeedback = callbackSubmitFeedback
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSatisfactionFeedbackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun getViewModel(): BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A system-recreated sheet has no callback, so it closes instead of taking a score.
        if (!::callbackSubmitFeedback.isInitialized) {
            dismiss()
            return
        }
        val arguments = requireArguments()
        val post = arguments.getSerializableCompat(POST, Post::class.java) as Post

        ThemeUtils.setTextColor(binding.cancelButton, ColorHelper.primaryColor)
        // A background tint stays on the view and applies to any background set on it later,
        // including the selection circle.
        ThemeUtils.setBackgroundTintListColor(binding.rating1, ColorHelper.primaryColor)
        ThemeUtils.setBackgroundTintListColor(binding.rating2, ColorHelper.primaryColor)
        ThemeUtils.setBackgroundTintListColor(binding.rating3, ColorHelper.primaryColor)
        ThemeUtils.setBackgroundTintListColor(binding.rating4, ColorHelper.primaryColor)
        ThemeUtils.setBackgroundTintListColor(binding.rating5, ColorHelper.primaryColor)
        binding.title.text =
            HtmlCompat.fromHtml(getString(R.string.did_you_enjoy, post.event.title), HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Only one icon can be selected at a time. Tapping icon 1 sets the score to 1, gives icon
        // 1 the circle and clears the other four; the order in which those four are passed makes
        // no difference.
        binding.rating1.setOnClickListener {
            selectedRating = 1
            setSelectedBackground(binding.rating1)
            clearSelectedBackground(binding.rating2, binding.rating3, binding.rating4, binding.rating5)
            enableSendButton()
        }

        binding.rating2.setOnClickListener {
            selectedRating = 2
            setSelectedBackground(binding.rating2)
            clearSelectedBackground(binding.rating1, binding.rating3, binding.rating4, binding.rating5)
            enableSendButton()
        }

        binding.rating3.setOnClickListener {
            selectedRating = 3
            setSelectedBackground(binding.rating3)
            clearSelectedBackground(binding.rating1, binding.rating2, binding.rating4, binding.rating5)
            enableSendButton()
        }

        binding.rating4.setOnClickListener {
            selectedRating = 4
            setSelectedBackground(binding.rating4)
            clearSelectedBackground(binding.rating1, binding.rating3, binding.rating2, binding.rating5)
            enableSendButton()
        }

        binding.rating5.setOnClickListener {
            selectedRating = 5
            setSelectedBackground(binding.rating5)
            clearSelectedBackground(binding.rating1, binding.rating3, binding.rating4, binding.rating2)
            enableSendButton()
        }

        binding.cancelButton.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Runs on every icon tap and replaces the send listener each time. The score is read when send
     * is pressed, so the most recent choice is the one submitted.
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

    /**
     * Resource id 0 removes the view's background, which takes the highlight off each icon passed
     * in.
     */
    private fun clearSelectedBackground(
        rating1: ImageView,
        rating2: ImageView,
        rating3: ImageView,
        rating4: ImageView
    ) {
        rating1.setBackgroundResource(0)
        rating2.setBackgroundResource(0)
        rating3.setBackgroundResource(0)
        rating4.setBackgroundResource(0)
    }

    /**
     * The circle drawable becomes the icon's background and marks it as the current choice.
     */
    private fun setSelectedBackground(rating: ImageView) {
        rating.setBackgroundResource(R.drawable.ic_circle_background_grey_solid)
    }
}
