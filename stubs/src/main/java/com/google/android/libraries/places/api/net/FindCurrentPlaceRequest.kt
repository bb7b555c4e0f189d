// Stand-in for the Places SDK (com.google.android.libraries.places), which can't run here.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

/** Asks for the places around the device; only [placeFields] are filled in on the results. */
class FindCurrentPlaceRequest private constructor(val placeFields: List<Place.Field>) {
    class Builder internal constructor(private val placeFields: List<Place.Field>) {
        fun build(): FindCurrentPlaceRequest = FindCurrentPlaceRequest(placeFields)
    }

    companion object {
        @JvmStatic
        fun builder(placeFields: List<Place.Field>): Builder = Builder(placeFields)
    }
}
