/*
 * The badge sheet for finishing the profile tour. It reuses the base badge layout and supplies its
 * own title.
 */
package com.dorralia.raftr.onboarding.profile

import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment
import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment.Companion.withEvent
import com.dorralia.raftr.userevent.model.UserEvent

class ProfileTourBadgeBottomSheetFragment : HomeTourBadgeBottomSheetFragment() {
    override val badgeTitle: String = "You finished the profile tour"

    companion object {
        /**
         * Builds the sheet with the awarding event saved in its arguments under the base sheet's
         * key.
         */
        fun newInstance(userEvent: UserEvent) = ProfileTourBadgeBottomSheetFragment().withEvent(userEvent)
    }
}
