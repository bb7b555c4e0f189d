/*
 * Applies a ShowContentSettingsEvent to the visible fragment, opening content settings for the
 * event's raft and type.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.raftsettings.ShowContentSettingsEvent
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class NavigateToContentSettingsAction(private val event: ShowContentSettingsEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // Only RaftSettingsFragment handles this, and on any other fragment the call is a no-op.
        when (currentFragment) {
            is RaftSettingsFragment -> {
                currentFragment.navigateToContentSettingsFragment(event.raft, event.type)
            }
        }
    }
}
