package com.dorralia.raftr.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Provides consistent access to required [FragmentActivity] instances
 *
 * @property fragment Current hosting fragment
 */
class RequireActivityProvider(private val fragment: Fragment) : () -> FragmentActivity {

    /**
     * Throws IllegalStateException if the fragment is not attached when called.
     */
    override fun invoke(): FragmentActivity {
        return fragment.requireActivity()
    }
}
