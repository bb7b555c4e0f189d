/*
 * Opens the profile captured at construction when the current fragment is a NotificationsFragment,
 * passing false as the second argument; any other fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.fragments.NotificationsFragment

internal class ProfileActivityCallCallback(private val profile: Profile) : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        when (fragment) {
            is NotificationsFragment -> fragment.navigateToProfileFragment(profile, false)
        }
    }
}
