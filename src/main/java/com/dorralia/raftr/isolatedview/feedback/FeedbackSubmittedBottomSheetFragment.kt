/*
 * Shows a confirmation sheet whose done button is coloured with the primary colour, and tapping
 * that button dismisses the sheet. It reads no arguments and has no view model, so it can be built
 * with its empty constructor.
 */
package com.dorralia.raftr.isolatedview.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentFeedbackSubmittedBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * Used to show the user that the feedback has been submitted.
 *
 * @constructor Builds an empty FeedbackSubmittedBottomSheetFragment
 */
class FeedbackSubmittedBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentFeedbackSubmittedBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFeedbackSubmittedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The colour is read from ColorHelper each time the view is created, not stored in the
        // layout.
        ThemeUtils.setViewBackgroundColor(binding.doneButton, ColorHelper.primaryColor)
        binding.doneButton.setOnClickListener { dismiss() }
    }

    /**
     * Returning null tells the base class that no view model backs this sheet.
     */
    override fun getViewModel(): BaseViewModel? = null
}
