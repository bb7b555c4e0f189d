/*
 * Supplies the fragment's host activity on demand, and requireActivity throws if the fragment is
 * not attached at that moment.
 */
package com.dorralia.raftr.home.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class HomeFragmentSharedViewModelDefault1(
    private val fragment: Fragment
) : Function0<FragmentActivity> {
    override fun invoke(): FragmentActivity {
        return fragment.requireActivity()
    }
}
