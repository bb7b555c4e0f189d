/*
 * Passes a ShowSearchResultsJobFilterEvent's filter type and display name to
 * navigateToSearchResultsFragmentJobFilter on the current fragment, when that fragment is a
 * profile screen.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.profile.ShowSearchResultsJobFilterEvent
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.UserProfileFragment

internal class ShowSearchResultsJobFilterAction(
    private val event : ShowSearchResultsJobFilterEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // MyProfileFragment and UserProfileFragment get identical arguments; any other fragment
        // type leaves the when without a call.
        when (currentFragment) {
            is MyProfileFragment -> {
                currentFragment.navigateToSearchResultsFragmentJobFilter(
                    event.filterType, event.displayName
                )
            }
            is UserProfileFragment -> {
                currentFragment.navigateToSearchResultsFragmentJobFilter(
                    event.filterType, event.displayName
                )
            }
        }
    }

}
