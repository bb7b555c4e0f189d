/*
 * Turns an OpenListLocationsMapEvent into a navigation step on the current fragment, packaged as a
 * function object that takes that fragment. Fragments other than ListItemFragment and
 * IsolatedViewFragment are left untouched.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.isolatedview.IsolatedViewFragment
import com.dorralia.raftr.listItem.ListItemFragment

internal class OpenLocationsMapAction(private val event: OpenListLocationsMapEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is ListItemFragment) {
            // Both branches pass the same three values: a new ArrayList built from event.items,
            // and the event's latitude and longitude.
            currentFragment.navigateToListLocationsMapFragment(ArrayList(event.items), event.latitude, event.longitude)
        } else if (currentFragment is IsolatedViewFragment) {
            currentFragment.navigateToListLocationsMapFragment(ArrayList(event.items), event.latitude, event.longitude)
        }
    }
}
