/*
 * Opens the raft topics screen from RaftComposerFragment or RaftSettingsFragment. The overload is
 * chosen by whether the event carries a raft. Other fragments are ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.OpenRaftTopicAndCategoryEvent
import com.dorralia.raftr.fragments.RaftSettingsFragment
import com.dorralia.raftr.raftComposer.RaftComposerFragment

internal class OpenRaftTopicAction(private val event: OpenRaftTopicAndCategoryEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is RaftComposerFragment) {
            // When the event carries a raft, that raft object is passed. The topicPk overload is
            // used only when raft is null, so an event with both values set never passes its
            // topicPk.
            if (event.raft != null) {
                currentFragment.navigateToRaftTopicsFragment(event.raft!!)
            } else {
                currentFragment.navigateToRaftTopicsFragment(event.topicPk)
            }
        } else if (currentFragment is RaftSettingsFragment) {
            if (event.raft != null) {
                currentFragment.navigateToRaftTopicsFragment(event.raft!!)
            } else {
                currentFragment.navigateToRaftTopicsFragment(event.topicPk)
            }
        }
    }
}
