/*
 * Holds a non-null list of Profile values, fixed at construction.
 */
package com.dorralia.raftr.events.privategroups

import com.dorralia.raftr.api.entities.Profile

class HideTabBar(val profiles: List<Profile>)
