package com.dorralia.raftr.common.extensions

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

/** Runs [action] with the fragment now shown by this host, if there is one. */
fun NavHostFragment.getCurrentFragment(action: (Fragment) -> Unit) {
    val fragment = childFragmentManager.primaryNavigationFragment ?: childFragmentManager.fragments.lastOrNull()
    fragment?.let(action)
}

/** Goes back [count] screens; false when the back stack ran out first. */
fun NavController.popBackStack(count: Int): Boolean {
    repeat(count) { if (!popBackStack()) return false }
    return true
}
