/*
 * Callback that takes the class year from a SearchClassYearEvent and asks the current profile
 * fragment, own or another user's, to open search results filtered by that year.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.userprofile.SearchClassYearEvent
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.UserProfileFragment

internal class SearchResultsClassYearNavigator(
    private val event: SearchClassYearEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // Each profile fragment type is matched separately; any other fragment falls through and
        // nothing happens.
        when (currentFragment) {
            is MyProfileFragment -> currentFragment.navigateToSearchResultsFragmentClassYearFilter(
                event.classYear
            )

            is UserProfileFragment -> currentFragment.navigateToSearchResultsFragmentClassYearFilter(
                event.classYear
            )
        }
    }
}
