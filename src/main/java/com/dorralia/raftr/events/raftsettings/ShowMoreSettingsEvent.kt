package com.dorralia.raftr.events.raftsettings

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.main.ui.NavigateToMoreSettingsAction

class ShowMoreSettingsEvent(val raft: Raft) {

    /** Runs against the fragment on screen; only the raft settings screen navigates. */
    val moreSettingsHandler: (Fragment) -> Unit
        get() = NavigateToMoreSettingsAction(this)
}
