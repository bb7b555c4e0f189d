/*
 * Routes a StartGroupChatScreenEvent from the fragment currently on screen to a group chat. The
 * action keeps the event and the MainActivity, and is later invoked with the current fragment,
 * whose runtime type picks the branch. For most screens the event's isRoom flag splits the work.
 * When it is true, no navigation happens here and the activity's view model is asked to fetch the
 * room. When it is false, the fragment navigates directly. CreateMessageFragment,
 * JoinRaftChannelFragment, ChannelMemberListFragment, RaftChannelFragment and ListItemFragment
 * never check isRoom and always navigate.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.channelMember.ChannelMemberListFragment
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.SearchFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment
import com.dorralia.raftr.joinRaftChannel.JoinRaftChannelFragment
import com.dorralia.raftr.listItem.ListItemFragment

/**
 * The activity is held only so that room events can reach its viewModel; the fragment-navigation
 * branches don't use it.
 */
class OnStartGroupChatAction(
    private val event: StartGroupChatScreenEvent,
    private val activity: MainActivity,
) : (Fragment) -> Unit {
    /**
     * Returns Unit and doesn't report whether anything happened, so callers can't tell a handled
     * event from one that hit an unlisted fragment.
     */
    override fun invoke(currentFragment: Fragment) {
        // Fragments use two differently named methods, navigateToChatGroupFragment or
        // navigateToGroupChatFragment, each taking the key as Int. A fragment matching no branch
        // is skipped silently because this when has no else.
        when (currentFragment) {
            is UserProfileFragment -> if (event.isRoom) {
                // In the room case the key is passed as a String together with the literal 0, and
                // any screen change after the load is up to the view model, not this branch.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // Reached only when isRoom is false, so the third argument here is always false;
                // for example, roomPk 42 and name "Team" become (42, "Team", false).
                currentFragment.navigateToChatGroupFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is HomeFragment -> if (event.isRoom) {
                // Same room-loading call as the other room branches, with the key as a String and
                // 0 as the second argument.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // Unlike the profile, events, posts and front page branches, the home screen also
                // receives isShowPermission.
                currentFragment.navigateToChatGroupFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                    event.isShowPermission,
                )
            }

            is EventsFragment -> if (event.isRoom) {
                // Room requests from the events screen go through the view model just like the
                // profile and home screens.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // Only the key, name and isRoom, which is false here, are passed, without media or
                // permission data.
                currentFragment.navigateToChatGroupFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is PostsFragment -> if (event.isRoom) {
                // Posts screen room requests also load through the activity's view model rather
                // than navigating.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // Direct navigation with three arguments, matching the events branch.
                currentFragment.navigateToChatGroupFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is RaftFrontPageFragment -> if (event.isRoom) {
                // Front page room requests are also handed to the view model.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // As on the other non-room paths, isRoom is false when it reaches this call.
                currentFragment.navigateToChatGroupFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is CreateMessageFragment -> currentFragment.navigateToChatGroupFragment(
                event.roomPk.toInt(),
                event.roomName,
                event.isRoom,
                event.mediaUri,
                0,
                event.isShowPermission,
            )

            is IsolatedViewFragment -> if (event.isRoom) {
                // The isolated view keeps the same room/non-room split but navigates with the
                // other method name.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // navigateToGroupChatFragment gets the same three values as the ChatGroup variant
                // above.
                currentFragment.navigateToGroupChatFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is SearchFragment -> if (event.isRoom) {
                // Search screen room requests load through the view model.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // Three-argument navigation, as in the isolated view branch.
                currentFragment.navigateToGroupChatFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is SearchResultsFragment -> if (event.isRoom) {
                // Search results follow the same split as the search screen.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // Three-argument navigation, same as search.
                currentFragment.navigateToGroupChatFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                )
            }

            is JoinRaftChannelFragment -> currentFragment.navigateToGroupChatFragment(
                event.roomPk.toInt(),
                event.roomName,
                event.isRoom,
            )

            is ChannelMemberListFragment -> currentFragment.navigateToGroupChatFragment(
                event.roomPk.toInt(),
                event.roomName,
                event.isRoom,
            )

            is ExploreFragment -> if (event.isRoom) {
                // Explore checks isRoom like most screens, but its direct navigation carries more
                // data.
                activity.viewModel.getChatRoom(event.roomPk.toString(), 0)
            } else {
                // The argument list matches the CreateMessageFragment branch: mediaUri, a literal
                // 0, then isShowPermission, after the key, name and the false isRoom.
                currentFragment.navigateToChatGroupFragment(
                    event.roomPk.toInt(),
                    event.roomName,
                    event.isRoom,
                    event.mediaUri,
                    0,
                    event.isShowPermission,
                )
            }

            is RaftChannelFragment -> currentFragment.navigateToGroupChatFragment(
                event.roomPk.toInt(),
                event.roomName,
                event.isRoom,
            )

            is ListItemFragment -> currentFragment.navigateToGroupChatFragment(
                event.roomPk.toInt(),
                event.roomName,
                event.isRoom,
            )
        }
    }
}
