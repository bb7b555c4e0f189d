/*
 * Supplies the fragment's host activity on demand; requireActivity throws if the fragment is
 * detached.
 */
package com.dorralia.raftr.raftComposer

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class RaftComposerActivityProvider(private val fragment: Fragment) : () -> FragmentActivity {
	override fun invoke() = fragment.requireActivity()
}
