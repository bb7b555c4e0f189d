/*
 * Carries one immutable Boolean, yourGroups, given explicitly rather than left to be flipped.
 */
package com.dorralia.raftr.events.eventsfeed

class ToggleFeedGroupsEvent(val yourGroups: Boolean)
