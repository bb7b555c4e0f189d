/*
 * Turns a RoomReceivedEvent into a function that is applied to the current fragment, which then
 * opens the group chat for the event's room. Eleven of the thirteen branches pass event.room.
 * NotificationsFragment receives the whole event, and ExploreFragment calls a different method
 * with values taken from the room. Fragments that are not listed ignore the event.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.chatRooms.ui.ChatRoomsFragment
import com.dorralia.raftr.events.messages.RoomReceivedEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.NotificationsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.SearchFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.fragments.SectionDetailFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

internal class RoomSuccessAction(val event: RoomReceivedEvent) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // As in the other actions, only the first matching is branch runs, and an unlisted
        // fragment makes invoke a no-op.
        when (currentFragment) {
            is HomeFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is NotificationsFragment -> {
                // Unlike the neighbouring branches, this one passes the full event instead of
                // event.room, so the callee gets the whole RoomReceivedEvent and not just its
                // room.
                currentFragment.navigateToGroupChatFragment(event)
            }
            is SearchFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is SearchResultsFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is UserProfileFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is EventsFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is PostsFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is RaftFrontPageFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is IsolatedViewFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is ChatRoomsFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is MyProfileFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is SectionDetailFragment -> {
                currentFragment.navigateToGroupChatFragment(event.room)
            }
            is ExploreFragment -> {
                // ExploreFragment uses navigateToChatGroupFragment, which takes the room's pk
                // converted with toInt() and the room's name, followed by the fixed arguments
                // true, null, 0 and false, which do not depend on the event.
                currentFragment.navigateToChatGroupFragment(
                    event.room.pk.toInt(),
                    event.room.name,
                    true,
                    null,
                    0,
                    false
                )
            }
        }
    }
}
