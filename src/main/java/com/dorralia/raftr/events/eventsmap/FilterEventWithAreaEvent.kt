/*
 * Carries one Google Maps LatLng, a single latitude and longitude point.
 */
package com.dorralia.raftr.events.eventsmap

import com.google.android.gms.maps.model.LatLng

class FilterEventWithAreaEvent(val location: LatLng)
