/*
 * Holds a non-null List of Profile values.
 */
package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.Profile

class GetFollowersSuccessEvent(val profiles: List<Profile>)
