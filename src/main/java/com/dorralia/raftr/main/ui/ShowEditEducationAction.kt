/*
 * On the edit-profile screen, this hands the education click event's profile to
 * showEditCareerInfo, the same method the career actions call. Other fragments are ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.EditEducationClickEvent
import com.dorralia.raftr.fragments.EditProfileFragment

internal class ShowEditEducationAction(private val event: EditEducationClickEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is EditProfileFragment)
            currentFragment.showEditCareerInfo(event.profile)
    }
}
