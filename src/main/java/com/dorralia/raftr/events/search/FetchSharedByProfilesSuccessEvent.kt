/*
 * Carries a List of Profile that may itself be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Profile

class FetchSharedByProfilesSuccessEvent(val profiles: List<Profile>?)
