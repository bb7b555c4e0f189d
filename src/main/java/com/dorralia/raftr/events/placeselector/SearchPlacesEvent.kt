/*
 * Carries the search query as a non-null String, which may be empty.
 */
package com.dorralia.raftr.events.placeselector

class SearchPlacesEvent(val query: String)
