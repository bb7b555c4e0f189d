/*
 * Starts a new message from whatever fragment is current. Five fragment types open their messages
 * screen with a null argument, while RaftChannelFragment opens its chat instead.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.home.ui.HomeFragment

internal object CreateMessageCallback : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        // The when has no else branch, so a fragment outside these six types gets no navigation
        // and the call is dropped.
        when (fragment) {
            is PostsFragment -> fragment.navigateToMessagesFragment(null)
            is HomeFragment -> fragment.navigateToMessagesFragment(null)
            is EventsFragment -> fragment.navigateToMessagesFragment(null)
            is RaftChannelFragment -> fragment.navigateToChatFragment()
            is SearchResultsFragment -> fragment.navigateToMessagesFragment(null)
            is RaftFrontPageFragment -> fragment.navigateToMessagesFragment(null)
        }
    }
}
