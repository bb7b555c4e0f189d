/*
 * Turns a start-bookmarks event into navigation to the bookmarks screen from either the raft info
 * page or the chat channel info screen.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartBookmarksEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.RaftInfoPageFragment

/** Navigates to the bookmarks destination for the selected room. */
internal class StartBookmarksAction(private val event: StartBookmarksEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Both branches pass the event's room key, image URL and room flag unchanged, with the
        // last argument fixed to true; other fragments do nothing.
        when (currentFragment) {
            is RaftInfoPageFragment -> {
                currentFragment.navigateToBookMarksFragment(event.roomPk, event.roomImageUrl, event.isRoom, true)
            }
            is ChatChannelInfoFragment -> {
                currentFragment.navigateToBookMarksFragment(event.roomPk, event.roomImageUrl, event.isRoom, true)
            }
        }
    }
}
