/*
 * Turns an OnRaftClicked event into a function that is applied to the current fragment, asking
 * that fragment to open the raft front page for event.raftPk. Dispatch is by runtime type in a
 * when with thirteen branches in two groups. Nine branches pass the raft key along with
 * MainActivity.RAFT_FEATURE_DEFAULT, the posts and events flags and a non-null notification type,
 * while the other four pass only the raft key. Fragments outside both groups are ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.EventsMapFragment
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
import com.dorralia.raftr.utils.NotificationMatcher

/**
 * As a (Fragment) -> Unit, the action holds the event until there is a fragment to run it on, and
 * the event's fields are read only when invoke is called.
 */
internal class RaftClickedAction(val event: OnRaftClicked) : (Fragment) -> Unit {

    /**
     * Only the first matching branch runs, so the order of the is checks decides which call a
     * fragment gets if it matches more than one listed class.
     */
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is IsolatedViewFragment -> {
                // A null notificationType is replaced with NotificationMatcher.Type.NULL, so the
                // callee always receives a non-null type. RAFT_FEATURE_DEFAULT is the same in every
                // full-argument branch.
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is MyProfileFragment -> {
                // This is the same call as the branch above. Each full-argument branch is written
                // out separately because the smart cast from its is check is what lets the method
                // resolve on that class.
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is EventsFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is SearchResultsFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is SearchFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is UserProfileFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is NotificationsFragment -> {
                // NotificationsFragment is the one full-argument branch whose method is named
                // navigateToRaftFrontPage instead of navigateToRaftFrontPageFragment; the
                // arguments are the same.
                currentFragment.navigateToRaftFrontPage(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is ExploreFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is HomeFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(
                    event.raftPk,
                    MainActivity.RAFT_FEATURE_DEFAULT,
                    event.isShowPosts,
                    event.isShowEvents,
                    event.notificationType ?: NotificationMatcher.Type.NULL
                )
            }
            is SectionDetailFragment -> {
                // From here on, the branches pass only raftPk, so isShowPosts, isShowEvents and
                // notificationType have no effect for these four fragments. For example, an event
                // with isShowEvents true, applied to a PostsFragment, still calls
                // navigateToRaftFrontPageFragment(event.raftPk) alone.
                currentFragment.navigateToRaftFrontPageFragment(event.raftPk)
            }
            is RaftFrontPageFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(event.raftPk)
            }
            is EventsMapFragment -> {
                // Moving a fragment from one group to the other changes whether the flags and the
                // notification type reach it.
                currentFragment.navigateToRaftFrontPageFragment(event.raftPk)
            }
            is PostsFragment -> {
                currentFragment.navigateToRaftFrontPageFragment(event.raftPk)
            }
        }
    }
}
