/*
 * Carries one Boolean, enabled, that sets the badge on or off.
 */
package com.dorralia.raftr.events.home

class HomeBadgeChangeEvent(val enabled: Boolean)
