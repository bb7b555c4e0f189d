/*
 * Supplies the fragment's activity on demand; requireActivity throws IllegalStateException if the
 * fragment is not attached at call time.
 */
package com.dorralia.raftr.commentsList.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class FragmentActivityProvider(private val fragment: Fragment) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity = fragment.requireActivity()

}
