/*
 * Applies a ShowMoreSettingsEvent to the visible fragment by opening the more-settings screen for
 * the event's raft.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.raftsettings.ShowMoreSettingsEvent
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class NavigateToMoreSettingsAction(private val event: ShowMoreSettingsEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // The when has no else, so fragments other than RaftSettingsFragment ignore the event.
        when (currentFragment) {
            is RaftSettingsFragment -> {
                currentFragment.navigateToMoreSettingsFragment(event.raft)
            }
        }
    }
}
