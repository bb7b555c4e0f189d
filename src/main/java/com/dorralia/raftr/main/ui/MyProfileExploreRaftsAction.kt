/*
 * Only on the profile screen, this opens search results with the discover-rafts search type passed
 * as a string. Any other current fragment is left untouched.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.utils.SearchType

internal object MyProfileExploreRaftsAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is MyProfileFragment -> currentFragment.navigateToSearchResultsFragment(
                SearchType.DISCOVER_RAFTS.toString()
            )
        }
    }

}
