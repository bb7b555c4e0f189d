package com.dorralia.raftr.composer.list

import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood

/** What the list item composers react to. */
sealed class ListItemComposerState {
    data class OnSuggestedLocationsReceived(val locations: List<CommunityLocation>) : ListItemComposerState()
    data class OnPredictionsReceived(val locations: List<AutocompletePrediction>) : ListItemComposerState()
    data class OnNearbyLocationsReceived(val locations: List<PlaceLikelihood>) : ListItemComposerState()
    data class OnLocationCreated(val location: Location) : ListItemComposerState()
    data class OnCreateListItemSuccess(val item: ListItem) : ListItemComposerState()
    data class OnEditListItemSuccess(val item: ListItem) : ListItemComposerState()
    data class OnGetListItemSuccess(val item: ListItem) : ListItemComposerState()
    object OnDeleteListItemSuccess : ListItemComposerState()
    data class OnError(val title: String, val message: String?) : ListItemComposerState()
    /** The first page of users for the current query. */
    data class OnGetUsersSuccess(val users: List<Profile>) : ListItemComposerState()
    /** Every user loaded so far for the current query, after a further page. */
    data class OnGetUsersNextPageSuccess(val users: List<Profile>) : ListItemComposerState()
    /** The picked profile is in the view model's selectedProfile. */
    object OnGetProfileSuccess : ListItemComposerState()
}
