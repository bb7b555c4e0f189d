/*
 * Holds a nullable List of Room, like SearchPMGSuccessEvent.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Room

class SearchRoomsSuccessEvent(val rooms: List<Room>?)
