package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.Profile

/**
 * The profile is a field, since Java subscribers read it directly.
 */
class GetProfileSuccessEvent(@JvmField val profile: Profile)
