/*
 * Routes a search-bar tap to the search screen of whichever supported fragment is current, as a
 * singleton function object that callers invoke with the visible fragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment

/** Handles the search-bar tap by routing to the current fragment's search entry point. */
internal object SearchBarClickedAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Each branch is matched separately because each of the six fragment types declares its
        // own navigateToSearchFragment; any other fragment falls through, and the tap does
        // nothing.
        when (currentFragment) {
            is ExploreFragment -> currentFragment.navigateToSearchFragment()
            is PostsFragment -> currentFragment.navigateToSearchFragment()
            is EventsFragment -> currentFragment.navigateToSearchFragment()
            is HomeFragment -> currentFragment.navigateToSearchFragment()
            is MyProfileFragment -> currentFragment.navigateToSearchFragment()
            is UserProfileFragment -> currentFragment.navigateToSearchFragment()
        }
    }
}
