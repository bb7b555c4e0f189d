/*
 * Shows a bottom sheet of help rows that are built at view creation from callbacks handed to
 * newInstance. newInstance puts the current destination id in the arguments and keeps the
 * callbacks in plain fields. onViewCreated looks up a tour for that id and adds a tour row only
 * when one matches, then the basics, FAQs and contact rows. Every row closes the sheet before
 * running its callback.
 */
package com.dorralia.raftr.supportcenter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.views.addOptionRow

/**
 * Help for the screen the user is on: a tour of the current bottom-navigation tab (home,
 * profile, posts or events; other tabs have none), the basics, FAQs and contact.
 */
class SupportCenterBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding
    /**
     * Tours keyed by navigation destination id; empty unless filled by newInstance.
     */
    private var tours: Map<Int, () -> Unit> = emptyMap()
    /**
     * The callbacks live in fields rather than the Bundle, so they are lost when the system
     * recreates the fragment; onViewCreated checks this one to detect that case.
     */
    private var onBasicsClick: (() -> Unit)? = null
    private var onFAQsClick: (() -> Unit)? = null
    private var onContactUsClick: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callbacks, so it closes at once.
        if (onBasicsClick == null) {
            dismiss()
            return
        }
        binding.sheetTitle.setText(R.string.support_center)
        // requireArguments throws when no arguments are set, and a missing id reads as 0, which
        // matches no tour. For example, R.id.postsFragment adds a tour row that runs
        // onMenuPostsClick, while any id outside the four mapped ones adds no tour row.
        tours[requireArguments().getInt(TOP_LEVEL_DESTINATION)]?.let { tour ->
            binding.optionsContainer.addOptionRow(getString(R.string.take_the_tour)) { dismissThen(tour) }
        }
        binding.optionsContainer.addOptionRow(getString(R.string.the_basics)) { dismissThen(onBasicsClick) }
        binding.optionsContainer.addOptionRow(getString(R.string.faqs)) { dismissThen(onFAQsClick) }
        binding.optionsContainer.addOptionRow(getString(R.string.contact_us)) { dismissThen(onContactUsClick) }
    }

    /**
     * Dismisses first, so the action runs while this sheet is already closing; a null action only
     * dismisses.
     */
    private fun dismissThen(action: (() -> Unit)?) {
        dismiss()
        action?.invoke()
    }

    companion object {
        private const val TOP_LEVEL_DESTINATION = "top_level_destination"

        fun newInstance(
            topLevelDestination: Int,
            onMenuHomeClick: () -> Unit,
            onMenuProfileClick: () -> Unit,
            onMenuPostsClick: () -> Unit,
            onMenuEventsClick: () -> Unit,
            onBasicsClick: () -> Unit,
            onFAQsClick: () -> Unit,
            onContactUsClick: () -> Unit,
        ) = SupportCenterBottomSheetFragment().apply {
            // The destination id goes in the arguments, so unlike the lambdas it survives
            // recreation.
            arguments = Bundle().apply { putInt(TOP_LEVEL_DESTINATION, topLevelDestination) }
            tours = mapOf(
                R.id.homeFragment to onMenuHomeClick,
                R.id.myProfileFragment to onMenuProfileClick,
                R.id.postsFragment to onMenuPostsClick,
                R.id.eventsFragment to onMenuEventsClick,
            )
            this.onBasicsClick = onBasicsClick
            this.onFAQsClick = onFAQsClick
            this.onContactUsClick = onContactUsClick
        }
    }
}
