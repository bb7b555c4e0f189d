/*
 * Carries a non-null list of Profile entries, which may be empty.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Profile

class SectionPeopleReceivedEvent(val profiles: List<Profile>)
