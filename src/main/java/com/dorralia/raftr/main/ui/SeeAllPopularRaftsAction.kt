package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment

/** Handles the see all popular rafts action by routing to the matching view destination. */
internal object SeeAllPopularRaftsAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Passes false where SeeAllYourRaftsAction passes true, and that flag is the only
        // difference between them. Other fragments do nothing.
        when (currentFragment) {
            is PostsFragment -> currentFragment.navigateToSearchResultsFragment(false)
            is EventsFragment -> currentFragment.navigateToSearchResultsFragment(false)
        }
    }
}
