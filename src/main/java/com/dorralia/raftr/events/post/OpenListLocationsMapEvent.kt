/*
 * Latitude and longitude are nullable on their own, so a receiver may get only one of them.
 */
package com.dorralia.raftr.events.post

import com.dorralia.raftr.api.entities.ListItem

class OpenListLocationsMapEvent(val items: List<ListItem>, val latitude: Double?, val longitude: Double?)
