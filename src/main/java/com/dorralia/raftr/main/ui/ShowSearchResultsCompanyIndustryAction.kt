/*
 * Passes a ShowSearchResultsCompanyIndustryEvent's filter type, pk and display name to
 * navigateToSearchResultsFragmentCompanyIndustry on the current fragment, when that fragment is
 * one of the two profile screens.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.profile.ShowSearchResultsCompanyIndustryEvent
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.UserProfileFragment

internal class ShowSearchResultsCompanyIndustryAction(
    private val event : ShowSearchResultsCompanyIndustryEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // MyProfileFragment and UserProfileFragment receive the same three values in the same
        // order; any other fragment is ignored.
        when (currentFragment) {
            is MyProfileFragment -> {
                currentFragment.navigateToSearchResultsFragmentCompanyIndustry(
                    event.filterType, event.pk, event.diplayName
                )
            }
            is UserProfileFragment -> {
                currentFragment.navigateToSearchResultsFragmentCompanyIndustry(
                    event.filterType, event.pk, event.diplayName
                )
            }
        }
    }

}
