/*
 * Opens raft settings for the event's raft from a group chat fragment or a raft front page
 * fragment, with the same call in each branch. Other fragments are skipped.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftfp.OpenRaftSettingsEvent
import com.dorralia.raftr.fragments.GroupChatFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment

/**
 * The event is captured at construction and read only when invoke receives a fragment.
 */
internal class OpenRaftSettingsAction(private val event: OpenRaftSettingsEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is GroupChatFragment) {
            currentFragment.navigateToRaftSettings(event.raft)
        } else if (currentFragment is RaftFrontPageFragment) {
            currentFragment.navigateToRaftSettings(event.raft)
        }
    }
}
