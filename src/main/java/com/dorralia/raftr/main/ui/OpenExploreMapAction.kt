/*
 * Only from ExploreFragment, opens the events map for the section given in the
 * OpenExploreMapEvent; other visible fragments ignore it.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.eventscomponent.OpenExploreMapEvent
import com.dorralia.raftr.explore.ExploreFragment

internal class OpenExploreMapAction(
    private val event: OpenExploreMapEvent) : ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is ExploreFragment -> currentFragment.navigateToEventsMapFragment(event.section)
        }
    }
}
