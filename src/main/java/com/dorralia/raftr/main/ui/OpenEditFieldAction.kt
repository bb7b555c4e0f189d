/*
 * Opens the edit screen for the event's field and raft when RaftSettingsFragment is visible; any
 * other fragment leaves the event unhandled.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.raftsettings.OpenEditFieldEvent
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class OpenEditFieldAction(private val event: OpenEditFieldEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is RaftSettingsFragment -> currentFragment.navigateToEditFieldFragment(event.editField, event.raft)
        }
    }
}
