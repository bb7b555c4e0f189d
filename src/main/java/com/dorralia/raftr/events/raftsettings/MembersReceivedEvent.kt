/*
 * Holds a non-null List of Profile named members.
 */
package com.dorralia.raftr.events.raftsettings

import com.dorralia.raftr.api.entities.Profile

class MembersReceivedEvent(val members: List<Profile>)
