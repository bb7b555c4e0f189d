/*
 * Callback that starts the profile tour only when the current fragment is a MyProfileFragment;
 * other fragments are ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.fragments.MyProfileFragment

internal object ProfileTourStarter : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is MyProfileFragment) {
            currentFragment.startProfileTour()
        }
    }
}
