/*
 * Tells the current fragment that the active community changed. Three fragment types refresh it,
 * IsolatedViewFragment instead finishes loading its post, and any other fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

/**
 * An object is enough here because the callback holds no state and can serve every call.
 */
internal object ChangeActiveCommunityCallback : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        when (fragment) {
            is HomeFragment -> fragment.refreshActiveCommunity()
            is PostsFragment -> fragment.refreshActiveCommunity()
            is MyProfileFragment -> fragment.refreshActiveCommunity()
            is IsolatedViewFragment -> fragment.finishLoadingPost()
        }
    }
}
