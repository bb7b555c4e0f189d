/*
 * Defines the closed set of results a post composer can report: created or updated posts,
 * attachment upload steps, list items and tasks, user search results, location suggestions from
 * the app's API and from Google Places, and errors. Each case is a data class, so receivers
 * compare results by value, and a Kotlin when over the sealed type can cover every case without an
 * else branch.
 */
package com.dorralia.raftr.composer

import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.composer.entities.PostBody

sealed class PostComposerState {
    data class OnPostCreated(val post: Post) : PostComposerState()

    data class AttachmentUploadSuccess(val attachment: Attachment) : PostComposerState()

    /**
     * This case and the other upload cases keyed by path carry only the file path, not an
     * attachment.
     */
    data class AttachmentUploadFailed(val path: String) : PostComposerState()

    data class AttachmentFileSizeExceeded(val path: String) : PostComposerState()

    data class OnListItemsReceived(val items: List<ListItem>) : PostComposerState()

    data class OnListTasksReceived(val tasks: List<ListItem>) : PostComposerState()

    data class OnSuggestedLocationsReceived(val locations: List<CommunityLocation>) : PostComposerState()

    data class OnSearchUsersSuccess(val users: List<Profile>) : PostComposerState()

    data class OnError(val title: String, val message: String) : PostComposerState()

    data class UploadAttachmentStartedEvent(val path: String) : PostComposerState()

    data class OnAnnouncementMediaUploaded(val body: PostBody) : PostComposerState()

    data class OnPostUpdated(val post: Post) : PostComposerState()

    data class OnLocationCreated(val location: Location) : PostComposerState()

    /**
     * These cases pass the raw Google Places SDK types, PlaceLikelihood for current place guesses
     * and AutocompletePrediction for typed queries.
     */
    data class OnNearbyLocationsReceived(val locations: List<PlaceLikelihood>) : PostComposerState()

    data class OnPredictionsReceived(val locations: List<AutocompletePrediction>) : PostComposerState()
}
