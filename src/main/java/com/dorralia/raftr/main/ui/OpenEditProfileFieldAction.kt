/*
 * Opens the field editor from the edit-profile screen, passing the event's value, location, field
 * and handles along with the activity profile's communities.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.userprofile.OpenProfileFieldEditEvent
import com.dorralia.raftr.fragments.EditProfileFragment

internal class OpenEditProfileFieldAction(
    private val event: OpenProfileFieldEditEvent,
    private val activity: MainActivity
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is EditProfileFragment)
            // The safe call passes null instead of an array when the profile's communities list is
            // null.
            currentFragment.navigateToEditProfileFieldFragment(
                event.value,
                event.location,
                event.field,
                activity.profile.communities?.toTypedArray(),
                event.handles
            )
    }
}
