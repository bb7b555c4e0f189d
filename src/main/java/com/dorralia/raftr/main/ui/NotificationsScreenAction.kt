/*
 * Opens notifications from whichever top-level screen is visible. Six fragment types open the
 * notifications list, while RaftInfoPageFragment opens its notifications settings instead. Any
 * other fragment ignores the call.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftInfoPageFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment

/**
 * Because it is an object with no fields, the single instance can be reused for every dispatch.
 */
internal object NotificationsScreenAction : ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is ExploreFragment -> currentFragment.navigateToNotificationsFragment()
            is PostsFragment -> currentFragment.navigateToNotificationsFragment()
            is EventsFragment -> currentFragment.navigateToNotificationsFragment()
            is HomeFragment -> currentFragment.navigateToNotificationsFragment()
            is RaftInfoPageFragment -> currentFragment.navigateToNotificationsSettings()
            is MyProfileFragment -> currentFragment.navigateToNotificationsFragment()
            is UserProfileFragment -> currentFragment.navigateToNotificationsFragment()
        }
    }
}
