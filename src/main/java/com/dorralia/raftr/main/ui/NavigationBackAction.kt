/*
 * Handles a NavigateBackEvent against the visible fragment: four fragment types run their own back
 * logic, and every other fragment falls back to the activity's onBackPressed.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.channelMember.ChannelMemberListFragment
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.fragments.RaftJoinRequestsFragment

internal class NavigationBackAction(private val event: NavigateBackEvent, private val activity: MainActivity) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // CreateMessageFragment is the only branch that receives the event itself. The else branch
        // means a back request always does something, unlike the other actions here that drop
        // unmatched fragments.
        when (currentFragment) {
            is CreateMessageFragment -> currentFragment.onNavigationBack(event)
            is ChannelMemberListFragment -> currentFragment.onNavigationBack()
            is RaftJoinRequestsFragment -> currentFragment.onNavigationBack()
            is ChatChannelInfoFragment -> currentFragment.onNavigationBack()
            else -> activity.onBackPressed()
        }
    }
}
