package com.dorralia.raftr.events.editfield

import com.dorralia.raftr.api.entities.Profile

/**
 * Holds the profile to tag, which cannot be null.
 */
class TagUserEvent(val profile: Profile)
