/*
 * Opens the attendance screen for admin check-in when invoked with the current fragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

/** Opens admin check-in from the isolated view. */
internal object ShowAdminCheckInAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Nothing happens unless the current fragment is the isolated view.
        if (currentFragment is IsolatedViewFragment) currentFragment.navigateToAttendanceFragment()
    }
}
