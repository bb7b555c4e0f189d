/*
 * Holds a DM-files click event and, when later invoked with the current fragment, opens the
 * channel files screen for the event's profile.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.userprofile.DMFilesClickedEvent
import com.dorralia.raftr.fragments.UserProfileFragment

/** Opens DM files destination with the selected profile payload. */
internal class ShowDmFilesAction(private val event: DMFilesClickedEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Only a user profile screen handles it; other fragments ignore the call.
        if (currentFragment is UserProfileFragment) {
            currentFragment.navigateToChannelFilesFragment(event.profile)
        }
    }
}
