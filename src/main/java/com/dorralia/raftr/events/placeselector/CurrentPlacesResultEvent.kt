package com.dorralia.raftr.events.placeselector

import com.google.android.libraries.places.api.model.PlaceLikelihood

class CurrentPlacesResultEvent(currentPlaces: List<PlaceLikelihood>?) {

    /** The likely places around the user; empty when the lookup returned none. */
    val places: List<PlaceLikelihood> = currentPlaces.orEmpty()
}
