package com.dorralia.raftr.events.raftsettings

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.fragments.ContentSettingsFragment
import com.dorralia.raftr.main.ui.NavigateToContentSettingsAction

class ShowContentSettingsEvent(val raft: Raft?, val type: ContentSettingsFragment.SettingsType?) {

    /** Runs against the fragment on screen; only the raft settings screen navigates. */
    val contentSettingsHandler: (Fragment) -> Unit
        get() = NavigateToContentSettingsAction(this)
}
