package com.dorralia.raftr.events.channelfiles

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.main.ui.NavigateToChannelFilesAction

class ShowChannelFilesEvent(val room: Room) {

    /** Opens the channel files from the fragment on screen, see [NavigateToChannelFilesAction]. */
    val channelFilesHandler: (Fragment) -> Unit get() = NavigateToChannelFilesAction(this)
}
