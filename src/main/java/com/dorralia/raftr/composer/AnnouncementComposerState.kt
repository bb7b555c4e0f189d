/*
 * Outcomes the announcement composer screen reacts to: received tags (a fresh list or a further
 * page), a created announcement, and failures of the remaining count or of creation.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.entities.Tag

sealed class AnnouncementComposerState {
    data class OnTagsReceived(val tags: List<Tag>) : AnnouncementComposerState()
    data class OnTagsNextPageReceived(val tags: List<Tag>) : AnnouncementComposerState()
    object OnAnnouncementCreated : AnnouncementComposerState()
    object OnRemainingAnnouncementsError : AnnouncementComposerState()
    object OnCreateAnnouncementError : AnnouncementComposerState()
}
