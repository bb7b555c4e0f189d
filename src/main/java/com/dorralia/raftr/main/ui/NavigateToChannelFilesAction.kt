/*
 * Turns a ShowChannelFilesEvent into a function run against the visible fragment, which opens the
 * channel files screen for the event's room.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.channelfiles.ShowChannelFilesEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.RaftInfoPageFragment

internal class NavigateToChannelFilesAction(private val event: ShowChannelFilesEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // Fragments other than the two info pages match no branch, so the event has no effect.
        when (currentFragment) {
            is ChatChannelInfoFragment -> currentFragment.navigateToChannelFilesFragment(event.room)
            is RaftInfoPageFragment -> currentFragment.navigateToChannelFilesFragment(event.room)
        }
    }
}
