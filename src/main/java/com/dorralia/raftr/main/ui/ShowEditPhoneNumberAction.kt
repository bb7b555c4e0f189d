/*
 * Opens phone-number editing on the edit-profile screen, passing the event's phone and the
 * activity profile's communities as they stand. No other fragment reacts.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.userprofile.EditPhoneClickEvent
import com.dorralia.raftr.fragments.EditProfileFragment

internal class ShowEditPhoneNumberAction(
    private val event: EditPhoneClickEvent,
    private val activity: MainActivity
): (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is EditProfileFragment)
            currentFragment.showEditPhoneNumber(event.phone, activity.profile.communities)
    }
}
