/*
 * Opens channel info when the current fragment is a RaftChannelFragment; for any other fragment
 * the call does nothing.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment

internal object ChannelSettingsTutorialCallback : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        if (fragment is RaftChannelFragment) {
            fragment.navigateToChannelInfo()
        }
    }
}
