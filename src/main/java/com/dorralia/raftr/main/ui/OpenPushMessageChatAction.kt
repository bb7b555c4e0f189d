/*
 * Routes a push event that opens a chat to the current fragment's group chat navigation, on one of
 * four fragment types. Every value comes from the event: the profile and the message pk. The when
 * has no else branch, so any other fragment returns without navigating.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.GetProfileFromPushSuccessEvent
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.home.ui.HomeFragment

/**
 * Used as a callback on the current fragment, so the event's values are read when it is invoked,
 * not when it is built.
 */
internal class OpenPushMessageChatAction(private val event: GetProfileFromPushSuccessEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Posts, events and home screens get the whole profile; MyProfileFragment gets its pk and
        // name, no event, interests not added. Every branch passes the same message pk and false.
        when (currentFragment) {
            is PostsFragment -> currentFragment.navigateToGroupChatFragment(
                event.profile,
                event.messagePk,
                false
            )
            is EventsFragment -> currentFragment.navigateToGroupChatFragment(
                event.profile,
                event.messagePk,
                false
            )
            is HomeFragment -> currentFragment.navigateToGroupChatFragment(
                event.profile,
                event.messagePk,
                false
            )
            is MyProfileFragment -> currentFragment.navigateToGroupChatFragment(
                chatId = event.profile.pk,
                roomName = event.profile.name,
                isRoom = false,
                mediaUri = null,
                messagePk = event.messagePk,
                showPermissions = false
            )
        }
    }
}
