/*
 * Holds a nullable List of Room values.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Room

class SearchPMGSuccessEvent(val rooms: List<Room>?)
