/*
 * The badge sheet for a completed profile. It reuses the base badge layout and supplies its own
 * title.
 */
package com.dorralia.raftr.onboarding.profile

import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment
import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment.Companion.withEvent
import com.dorralia.raftr.userevent.model.UserEvent

class ProfileCompleteBadgeBottomSheetFragment : HomeTourBadgeBottomSheetFragment() {
    override val badgeTitle: String = "Your profile is complete"

    companion object {
        /**
         * The awarding event is kept in the fragment arguments, so it survives the sheet being
         * recreated.
         */
        fun newInstance(userEvent: UserEvent) = ProfileCompleteBadgeBottomSheetFragment().withEvent(userEvent)
    }
}
