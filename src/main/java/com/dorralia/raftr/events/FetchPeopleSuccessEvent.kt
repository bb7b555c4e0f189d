package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

/**
 * The people list may be null as well as empty.
 */
class FetchPeopleSuccessEvent(val people: List<Profile>?)
