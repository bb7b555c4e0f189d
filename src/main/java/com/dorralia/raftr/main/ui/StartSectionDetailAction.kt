/*
 * Maps a StartSectionDetailScreenEvent onto the current fragment. Four fragment types open a
 * section detail from the event's section name, url, explore flag and section. EventsFragment and
 * PostsFragment instead receive calls that use none of the event's data.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.utils.SearchType

internal class StartSectionDetailAction(
    private val event: StartSectionDetailScreenEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // EventsFragment is passed the string form of SearchType.EVENT. PostsFragment calls
        // navigateToSearchEventsFragment with no arguments. Any fragment type not listed leaves
        // the when without a call.
        when (currentFragment) {
            is HomeFragment -> currentFragment.navigateToSectionDetailFragment(
                event.sectionName, event.sectionUrl, event.isExplore, event.section)
            is ExploreFragment -> currentFragment.navigateToSectionDetailFragment(
                event.sectionName, event.sectionUrl, event.isExplore, event.section)
            is MyProfileFragment -> currentFragment.navigateToSectionDetailFragment(
                event.sectionName, event.sectionUrl, event.isExplore, event.section)
            is UserProfileFragment -> currentFragment.navigateToSectionDetailFragment(
                event.sectionName, event.sectionUrl, event.isExplore, event.section)
            is EventsFragment -> currentFragment.navigateToSearchResultsFragment(
                SearchType.EVENT.toString())
            is PostsFragment -> currentFragment.navigateToSearchEventsFragment()
        }
    }
}
