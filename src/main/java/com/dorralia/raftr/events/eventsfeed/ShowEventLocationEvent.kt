/*
 * Pairs a non-null Location.Geo with a display name that may be null.
 */
package com.dorralia.raftr.events.eventsfeed

import com.dorralia.raftr.api.entities.Location

class ShowEventLocationEvent(val geo: Location.Geo, val name: String?)
