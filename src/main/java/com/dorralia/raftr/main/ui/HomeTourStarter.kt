/*
 * Callback that starts the home tour only when the current fragment is a HomeFragment, otherwise
 * doing nothing.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.home.ui.HomeFragment

internal object HomeTourStarter : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is HomeFragment) {
            currentFragment.startHomeTour()
        }
    }
}
