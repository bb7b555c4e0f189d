/*
 * Opens chat from the channel fragment when it is current, and does nothing for any other
 * fragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment

private object OpenChannelChatAction : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is RaftChannelFragment -> currentFragment.navigateToChatFragment()
        }
    }
}
