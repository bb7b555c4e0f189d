/*
 * Exposes the announcement composer view model's state as Kotlin properties. Each getter and
 * setter forwards straight to the view model's own get or set method, so these extensions store no
 * value themselves. Only composerState is read-only; it returns the view model's flow of screen
 * events.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.composer.entities.PostBody
import java.util.Date
import kotlinx.coroutines.flow.Flow

// The announcement composer's values, read and written as properties through the view model's
// getters and setters.

var AnnouncementComposerViewModel.post: Post?
    get() = getPost()
    set(value) = setPost(value)

var AnnouncementComposerViewModel.selectedRaft: Raft?
    get() = getSelectedRaft()
    set(value) = setSelectedRaft(value)

var AnnouncementComposerViewModel.postBody: PostBody?
    get() = getPostBody()
    set(value) = setPostBody(value)

var AnnouncementComposerViewModel.audienceLevel: Int
    get() = getAudienceLevel()
    set(value) = setAudienceLevel(value)

var AnnouncementComposerViewModel.deliveryWindow: Int
    get() = getDeliveryWindow()
    set(value) = setDeliveryWindow(value)

var AnnouncementComposerViewModel.customDeliveryWindow: Date?
    get() = getCustomDeliveryWindow()
    set(value) = setCustomDeliveryWindow(value)

val AnnouncementComposerViewModel.composerState: Flow<AnnouncementComposerState>
    get() = getComposerFlow()
