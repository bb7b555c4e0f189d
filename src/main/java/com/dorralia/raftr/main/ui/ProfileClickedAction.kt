/*
 * Turns a ProfileClicked event into a function that is applied to the currently shown fragment and
 * hands the whole event to that fragment's own navigateToProfileFragment. The caller builds the
 * action from the event and then invokes it with the current fragment. Dispatch is by runtime
 * type, through a when over nineteen fragment classes that each have their own branch. A fragment
 * of any other class matches nothing, and the call does nothing without raising an error.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.allFriends.AllFriendsFragment
import com.dorralia.raftr.channel.ui.ChatRoomBookmarksFragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.channelMember.ChannelMemberListFragment
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.GroupChatFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftMembersFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment
import com.dorralia.raftr.fragments.SearchFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.fragments.SectionDetailFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.listItem.ListItemFragment

/**
 * Because the class implements the function type (Fragment) -> Unit, an instance can be passed
 * around and called like a lambda, as action(fragment).
 */
internal class ProfileClickedAction(val event: ProfileClicked) : (Fragment) -> Unit {

    /**
     * Branches are tested from top to bottom and only the first match runs, so if one listed class
     * extended another, its place in this list would decide which branch handles it.
     */
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is ExploreFragment -> {
                // Each branch repeats the same call because the smart cast from its is check is
                // what lets navigateToProfileFragment resolve on that class. Merging the branches
                // would need a common supertype that declares the method.
                currentFragment.navigateToProfileFragment(event)
            }
            is PostsFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is EventsFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is HomeFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is SearchFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is SearchResultsFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is ChatChannelInfoFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is ChannelMemberListFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is RaftChannelFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is RaftMembersFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is MyProfileFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is UserProfileFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is GroupChatFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is ListItemFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is RaftSettingsFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is RaftFrontPageFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is SectionDetailFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is AllFriendsFragment -> {
                currentFragment.navigateToProfileFragment(event)
            }
            is ChatRoomBookmarksFragment -> {
                // A new fragment that should open profiles needs its own branch here; without one,
                // the event is dropped silently when that fragment is current.
                currentFragment.navigateToProfileFragment(event)
            }
        }
    }
}
