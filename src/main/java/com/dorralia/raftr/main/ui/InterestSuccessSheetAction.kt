package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EventsFragment

/** Filters the events screen to the user's schedule from the saved-interest sheet. */
internal class InterestSuccessSheetAction(private val currentFragment: Fragment) : () -> Unit {
    /**
     * Throws ClassCastException unless the fragment given at construction is an EventsFragment.
     */
    override fun invoke() {
        (currentFragment as EventsFragment).filterMySchedule()
    }
}
