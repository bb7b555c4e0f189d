/*
 * Passes a ShowSearchResultsLocationEvent's filter, display name, latitude and longitude to
 * navigateToSearchResultsFragmentLocation on the current profile fragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.profile.ShowSearchResultsLocationEvent
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.UserProfileFragment

internal class ShowSearchResultsLocationAction(
    private val event : ShowSearchResultsLocationEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // Both profile fragment types receive the four values unchanged and in the same order; any
        // other fragment is ignored.
        when (currentFragment) {
            is MyProfileFragment -> {
                currentFragment.navigateToSearchResultsFragmentLocation(
                    event.filter, event.displayName, event.latitude, event.longitude
                )
            }
            is UserProfileFragment -> {
                currentFragment.navigateToSearchResultsFragmentLocation(
                    event.filter, event.displayName, event.latitude, event.longitude
                )
            }
        }
    }

}
