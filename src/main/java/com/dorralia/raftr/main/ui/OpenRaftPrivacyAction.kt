/*
 * Moves a current RaftSettingsFragment to the raft privacy screen for the event's raft. For every
 * other fragment type, invoking this action has no effect.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.OpenRaftPrivacyEvent
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class OpenRaftPrivacyAction(private val event: OpenRaftPrivacyEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is RaftSettingsFragment) {
            currentFragment.navigateToRaftPrivacyFragment(event.raft)
        }
    }
}
