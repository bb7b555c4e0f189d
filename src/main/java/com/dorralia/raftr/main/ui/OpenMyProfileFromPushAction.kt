/*
 * Opens my profile after a push, but only when posts, events or home is the current fragment. Each
 * of these calls its own navigateToMyProfileFragment, and other fragments do nothing.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.home.ui.HomeFragment

private object OpenMyProfileFromPushAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is PostsFragment -> currentFragment.navigateToMyProfileFragment()
            is EventsFragment -> currentFragment.navigateToMyProfileFragment()
            is HomeFragment -> currentFragment.navigateToMyProfileFragment()
        }
    }
}
