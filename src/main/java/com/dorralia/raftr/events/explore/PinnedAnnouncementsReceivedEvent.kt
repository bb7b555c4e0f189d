/*
 * Carries a non-null list of Announcement objects, which may be empty.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Announcement

class PinnedAnnouncementsReceivedEvent(val announcements: List<Announcement>)
