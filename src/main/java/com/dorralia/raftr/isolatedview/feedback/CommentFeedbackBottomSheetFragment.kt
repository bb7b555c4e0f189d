/*
 * Reads a Post from the arguments, shows a question built from its event title and lets the user
 * type a comment for the event. A text watcher switches the send button between an enabled,
 * primary-tinted state and a disabled grey state as the comment crosses MIN_LENGTH characters.
 * Cancel and Send both dismiss the sheet, and Send first hands the typed text to the callback if
 * one was assigned. The sheet needs the post argument that newInstance puts in place.
 */
package com.dorralia.raftr.isolatedview.feedback

import android.content.res.ColorStateList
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
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCommentFeedbackBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * Used to allow the user to submit feedback after a post has taken place.
 *
 * @constructor Builds an empty CommentFeedbackBottomSheetFragment
 */
class CommentFeedbackBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentCommentFeedbackBinding
    private val textTextWatcher = AfterTextWatcher()
    /**
     * Set only by newInstance and not restored from the arguments. Send calls it only when it
     * is assigned.
     */
    private lateinit var callbackSubmitFeedback: (comment: String) -> Unit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCommentFeedbackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no bundle was set, and the cast fails when POST is absent,
        // so an instance built without newInstance crashes here.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post

        ThemeUtils.setTextColor(binding.cancelButton, ColorHelper.primaryColor)
        // fromHtml parses the formatted string, so HTML tags in the resource render as styling
        // rather than as literal text.
        binding.title.text = HtmlCompat.fromHtml(
            getString(R.string.did_you_enjoy, post.event.title),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // Set up a TextWatcher, as user types a comment we'll update the send button.
        textTextWatcher.addEditText(binding.comment) {
            // The raw text is counted without trimming, so "Great event, thanks!" (20 characters)
            // enables Send, 19 characters disable it, and 20 spaces also pass.
            if (binding.comment.text.toString().length < MIN_LENGTH) {
                disableSendButton()
            } else {
                enableSendButton()
            }
        }

        binding.cancelButton.setOnClickListener { dismiss() }
        binding.sendButton.setOnClickListener {
            if (::callbackSubmitFeedback.isInitialized) {
                callbackSubmitFeedback(binding.comment.text.toString())
            }
            // The sheet closes even when no callback was assigned, so the typed comment is then
            // dropped.
            dismiss()
        }
    }

    /**
     * Make the send button enabled and set colors.
     */
    private fun enableSendButton() = with(binding.sendButton) {
        ThemeUtils.setBackgroundTintListColor(this, ColorHelper.primaryColor)
        this.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        isEnabled = true
    }

    /**
     * Make the send button disabled and restore colors.
     */
    private fun disableSendButton() = with(binding.sendButton) {
        // A single-colour ColorStateList replaces the primary tint that enableSendButton applied,
        // so the button reads as inactive in every state.
        backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                R.color.background_grey
            )
        )
        setTextColor(ContextCompat.getColor(requireContext(), R.color.light_grey))
        isEnabled = false
    }

    override fun getViewModel(): BaseViewModel? = null

    companion object {
        private const val POST = "post"
        /**
         * The minimum comment length in characters that enables the send button.
         */
        private const val MIN_LENGTH = 20

        fun newInstance(
            post: Post,
            callbackSubmitFeedback: (comment: String) -> Unit
        ): CommentFeedbackBottomSheetFragment {
            // The post travels in the arguments bundle so onViewCreated can read it back.
            return CommentFeedbackBottomSheetFragment().apply {
                arguments = Bundle().apply { putSerializable(POST, post) }
                this.callbackSubmitFeedback = callbackSubmitFeedback
            }
        }
    }
}
