/*
 * Forwards a tap on an activity item to the current fragment, if it is one of four types, asking
 * it to open the post keyed by postPk; any other fragment is left alone.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.SectionDetailFragment

internal class ActivityClickedEventCallback(private val postPk: String?) : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        // postPk is force-unwrapped only inside a matching branch, so a null key throws only when
        // one of these four fragments receives the callback.
        when (fragment) {
            is PostsFragment -> fragment.navigateToPostFragment(postPk!!)
            is EventsFragment -> fragment.navigateToPostFragment(postPk!!)
            is MyProfileFragment -> fragment.navigateToPostFragment(postPk!!)
            is SectionDetailFragment -> fragment.navigateToPostFragment(postPk!!)
        }
    }
}
