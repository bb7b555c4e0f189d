package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment

/** Handles the see all your rafts action by routing to the matching view destination. */
internal object SeeAllYourRaftsAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Passes true where SeeAllPopularRaftsAction passes false. Any fragment other than these
        // two is ignored.
        when (currentFragment) {
            is PostsFragment -> currentFragment.navigateToSearchResultsFragment(true)
            is EventsFragment -> currentFragment.navigateToSearchResultsFragment(true)
        }
    }
}
