/*
 * A function object that returns the fragment's host activity; requireActivity throws
 * IllegalStateException while the fragment is detached.
 */
package com.dorralia.raftr.isolatedview

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class RequireActivityProvider(private val fragment: Fragment) :
    () -> FragmentActivity {

    override fun invoke(): FragmentActivity = fragment.requireActivity()
}
