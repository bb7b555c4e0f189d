/*
 * Opens the career editor on the edit-profile screen by calling showEditCareerInfo with no
 * arguments. Other fragments ignore it.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EditProfileFragment

internal object ShowAddCareerAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is EditProfileFragment)
            currentFragment.showEditCareerInfo()
    }
}
