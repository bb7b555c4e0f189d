package com.dorralia.raftr.events.userprofile

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.main.ui.ShowDmFilesAction

class DMFilesClickedEvent(val profile: Profile) {

    /** Runs against the fragment on screen; only the user profile screen opens the files. */
    val dmFilesHandler: (Fragment) -> Unit
        get() = ShowDmFilesAction(this)
}
