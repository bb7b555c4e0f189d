// Stand-in for the Places SDK (com.google.android.libraries.places), which can't run here.
// It searches the invented places around one campus listed in places.json; the device is taken
// to stand at the campus centre.
package com.google.android.libraries.places.api

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.gson.Gson
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object LocalPlacesClient : PlacesClient {
    private class Point(val lat: Double, val lng: Double)
    private class Entry(val id: String, val name: String, val address: String, val lat: Double, val lng: Double)
    private class Seed(val centre: Point, val places: List<Entry>)

    private val seed: Seed by lazy {
        javaClass.getResourceAsStream("/places.json")!!.reader().use { Gson().fromJson(it, Seed::class.java) }
    }

    /** Places whose name or address contains the query (any case), name matches first. */
    override fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        // The request's session token is never read here, unlike the SDK, which uses it to group
        // one search's requests into a single billed session.
        val query = request.query?.trim().orEmpty()
        val matches = if (query.isEmpty()) emptyList() else seed.places
            .filter { it.name.contains(query, ignoreCase = true) || it.address.contains(query, ignoreCase = true) }
            .sortedBy { !it.name.contains(query, ignoreCase = true) }
        return Tasks.forResult(FindAutocompletePredictionsResponse(
            matches.map { AutocompletePrediction(it.id, it.name, it.address) }))
    }

    /** All places, nearest to the campus centre first. */
    override fun findCurrentPlace(request: FindCurrentPlaceRequest): Task<FindCurrentPlaceResponse> {
        val fields = request.placeFields
        // Every seeded place is returned, however far, with no likelihood value; a requested
        // Place.Field.LOCATION is left out, whereas the SDK's Place would carry the coordinates.
        val likelihoods = seed.places.sortedBy { distance(seed.centre.lat, seed.centre.lng, it.lat, it.lng) }.map { entry ->
            val place = Place(
                id = entry.id.takeIf { Place.Field.ID in fields },
                name = entry.name.takeIf { Place.Field.DISPLAY_NAME in fields },
                address = entry.address.takeIf { Place.Field.FORMATTED_ADDRESS in fields },
            )
            PlaceLikelihood(place)
        }
        return Tasks.forResult(FindCurrentPlaceResponse(likelihoods))
    }

    /** Metres between two points on the earth (haversine). */
    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(a))
    }
}
