package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles

/**
 * Opens the editor of one profile field with its current value; location and handles only for the
 * fields that have them.
 */
class OpenProfileFieldEditEvent(
    val field: String?,
    val value: String?,
    val location: Location? = null,
    val handles: SocialMediaHandles? = null
)
