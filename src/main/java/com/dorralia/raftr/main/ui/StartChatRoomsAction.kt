/*
 * Opens the chat rooms screen for the event's raft from either the raft front page or the explore
 * screen.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartChatRoomsScreenEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment

/** Navigates to chat-rooms destination and forwards from-explore context. */
internal class StartChatRoomsAction(private val event: StartChatRoomsScreenEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Both branches forward the event's isFromExplore flag as it is, so the value comes from
        // the event, not from which fragment is current; other fragments do nothing.
        when (currentFragment) {
            is RaftFrontPageFragment -> {
                currentFragment.navigateToChatRoomsFragment(event.raft, event.isFromExplore)
            }
            is ExploreFragment -> {
                currentFragment.navigateToChatRoomsFragment(event.raft, event.isFromExplore)
            }
        }
    }
}
