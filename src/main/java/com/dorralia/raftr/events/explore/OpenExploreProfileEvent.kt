/*
 * Carries one non-null Profile, fixed at construction.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Profile

class OpenExploreProfileEvent(val profile: Profile)
