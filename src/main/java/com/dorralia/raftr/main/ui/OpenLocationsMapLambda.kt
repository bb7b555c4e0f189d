package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.isolatedview.IsolatedViewFragment
import com.dorralia.raftr.listItem.ListItemFragment

/**
 * Runs the location-map navigation on the current fragment. Any fragment type not checked here
 * ignores the event.
 */
internal class OpenLocationsMapLambda(private val event: OpenListLocationsMapEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Both branches pass a fresh ArrayList copy of event.items with the event's coordinates.
        if (currentFragment is ListItemFragment) {
            (currentFragment as ListItemFragment).navigateToListLocationsMapFragment(ArrayList(event.items), event.latitude, event.longitude)
        } else if (currentFragment is IsolatedViewFragment) {
            (currentFragment as IsolatedViewFragment).navigateToListLocationsMapFragment(ArrayList(event.items), event.latitude, event.longitude)
        }
    }
}
