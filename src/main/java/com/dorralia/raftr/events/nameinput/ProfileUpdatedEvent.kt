/*
 * Carries the updated Profile, non-null.
 */
package com.dorralia.raftr.events.nameinput

import com.dorralia.raftr.api.entities.Profile

class ProfileUpdatedEvent(val profile: Profile)
