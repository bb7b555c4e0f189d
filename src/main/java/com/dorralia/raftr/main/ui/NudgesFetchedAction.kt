/*
 * Hands a fetched list of user nudges to whichever of six screens is visible, so that screen can
 * render them through setNudgeView. The list is passed on as given, and fragments outside the six
 * ignore it.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.nudge.UserNudge

/**
 * Each instance carries one fetch's nudges, and an empty list is passed through like any other.
 */
internal class NudgesFetchedAction(private val nudges: List<UserNudge>) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is ExploreFragment -> currentFragment.setNudgeView(nudges)
            is HomeFragment -> currentFragment.setNudgeView(nudges)
            is EventsFragment -> currentFragment.setNudgeView(nudges)
            is MyProfileFragment -> currentFragment.setNudgeView(nudges)
            is UserProfileFragment -> currentFragment.setNudgeView(nudges)
            is PostsFragment -> currentFragment.setNudgeView(nudges)
        }
    }
}
