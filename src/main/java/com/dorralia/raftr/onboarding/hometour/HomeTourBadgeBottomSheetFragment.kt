package com.dorralia.raftr.onboarding.hometour

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.databinding.FragmentBadgeEarnedBinding
import com.dorralia.raftr.userevent.model.UserEvent
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Celebrates a badge earned by finishing a tour. The other tour and profile badge sheets reuse
 * it with their own title.
 */
open class HomeTourBadgeBottomSheetFragment : BottomSheetDialogFragment() {

    protected open val badgeTitle: String = "You finished the home tour"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBadgeEarnedBinding.inflate(inflater, container, false)
        binding.title.text = badgeTitle
        binding.okButton.setOnClickListener { dismiss() }
        return binding.root
    }

    companion object {
        const val USER_EVENT = "user_event"

        fun newInstance(userEvent: UserEvent) = HomeTourBadgeBottomSheetFragment().withEvent(userEvent)

        /** Puts the awarding event in the sheet's arguments. */
        fun <T : HomeTourBadgeBottomSheetFragment> T.withEvent(userEvent: UserEvent): T = apply {
            arguments = Bundle().apply { putSerializable(USER_EVENT, userEvent) }
        }
    }
}
