/*
 * Forwards a ShowSearchResultsScreenEvent's query and search mode to the current fragment, but
 * only when it is a SearchFragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.search.ShowSearchResultsScreenEvent
import com.dorralia.raftr.fragments.SearchFragment

internal class ShowSearchResultAction(
    private val event : ShowSearchResultsScreenEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment : Fragment) {
        // Any other fragment type falls through the when and nothing happens.
        when (currentFragment) {
            is SearchFragment -> {
                currentFragment.navigateToSearchResultsFragment(
                    event.query, event.searchMode
                )
            }
        }
    }

}
