/*
 * Supplies the fragment's host activity on each call; requireActivity throws while the fragment is
 * detached.
 */
package com.dorralia.raftr.rafthome

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class ActivityOwnerProvider(private val fragment: Fragment) : Function0<FragmentActivity> {
    override fun invoke(): FragmentActivity {
        return fragment.requireActivity()
    }
}
