/*
 * Routes an events-map request to whichever of four fragments is current, and other fragments
 * ignore it.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.events.eventscomponent.OpenEventsMapEvent
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.home.ui.HomeFragment

internal class OpenEventsMapAction(private val event: OpenEventsMapEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Only the events fragment receives the event itself. Home and front page open the map
        // without arguments, and the channel fragment navigates to its own map screen.
        when (currentFragment) {
            is EventsFragment -> currentFragment.onEventsMapClicked(event)
            is HomeFragment -> currentFragment.onEventsMapClicked()
            is RaftFrontPageFragment -> currentFragment.onEventsMapClicked()
            is RaftChannelFragment -> currentFragment.navigateToEventsMapFragment()
        }
    }
}
