package com.dorralia.raftr.events.eventscomponent

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.main.ui.OpenExploreMapAction

class OpenExploreMapEvent(val section: ExploreSection?) {

    /** Opens the map from the fragment on screen, see [OpenExploreMapAction]. */
    val exploreMapHandler: (Fragment) -> Unit get() = OpenExploreMapAction(this)
}
