/*
 * Opens the attendance screen through the same navigation call that admin check-in uses.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

/** Opens check-in from the isolated view. */
internal object ShowCheckInAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Nothing happens unless the current fragment is the isolated view.
        if (currentFragment is IsolatedViewFragment) currentFragment.navigateToAttendanceFragment()
    }
}
