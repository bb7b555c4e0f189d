/*
 * Sends an EventsFragment or RaftFrontPageFragment to search results in discover-rafts mode; other
 * fragments ignore the call.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.utils.SearchType

internal object DiscoverEventsClickedCallback : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        when (fragment) {
            is EventsFragment -> {
                // The search type is passed as text, the enum's toString() value, not as the enum
                // itself.
                fragment.navigateToSearchResultsFragment(SearchType.DISCOVER_RAFTS.toString())
            }
            is RaftFrontPageFragment -> {
                fragment.navigateToSearchResultsFragment(SearchType.DISCOVER_RAFTS.toString())
            }
        }
    }
}
