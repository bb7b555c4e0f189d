/*
 * Passes the clicked event's career info to the career editor, but only when the edit-profile
 * screen is the current fragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.EditCareerClickEvent
import com.dorralia.raftr.fragments.EditProfileFragment

internal class ShowEditCareerAction(private val event: EditCareerClickEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is EditProfileFragment)
            currentFragment.showEditCareerInfo(event.careerInfo)
    }
}
