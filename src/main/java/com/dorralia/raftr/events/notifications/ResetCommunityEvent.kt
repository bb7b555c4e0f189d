/*
 * Marker with no fields; it names no community.
 */
package com.dorralia.raftr.events.notifications

class ResetCommunityEvent
