/*
 * Holds a Profile list that may be null, unlike the list in HideTabBar.
 */
package com.dorralia.raftr.events.privategroups

import com.dorralia.raftr.api.entities.Profile

class ShowTabBar(val profiles: List<Profile>?)
