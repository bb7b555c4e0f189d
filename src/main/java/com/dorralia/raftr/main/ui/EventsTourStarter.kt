/*
 * Callback that starts the events tour only when the current fragment is an EventsFragment; any
 * other fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.fragments.EventsFragment

internal object EventsTourStarter : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is EventsFragment) {
            currentFragment.startEventsTour()
        }
    }
}
