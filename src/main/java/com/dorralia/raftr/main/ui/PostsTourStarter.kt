/*
 * Callback that starts the posts tour only when the current fragment is a PostsFragment; any other
 * fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.fragments.PostsFragment

internal object PostsTourStarter : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is PostsFragment) {
            currentFragment.startPostsTour()
        }
    }
}
