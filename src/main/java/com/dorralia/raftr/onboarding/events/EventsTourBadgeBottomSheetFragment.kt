/*
 * A badge sheet for finishing the events tour. It keeps the base sheet's layout and dismiss
 * button, and only swaps in its own title.
 */
package com.dorralia.raftr.onboarding.events

import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment
import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment.Companion.withEvent
import com.dorralia.raftr.userevent.model.UserEvent

class EventsTourBadgeBottomSheetFragment : HomeTourBadgeBottomSheetFragment() {
    override val badgeTitle: String = "You finished the events tour"

    companion object {
        /**
         * Builds the sheet with the awarding event stored in its arguments.
         */
        fun newInstance(userEvent: UserEvent) = EventsTourBadgeBottomSheetFragment().withEvent(userEvent)
    }
}
