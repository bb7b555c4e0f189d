/*
 * Copies an Event's details onto a Track as properties, with fixed fallbacks where values are
 * missing.
 */
package com.dorralia.raftr.analytics.common

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Event

class TrackEvent(event: String) : Track(event) {
    companion object {
        // Property Keys
        private const val EVENT_PRIVATE = "eventPrivate"
        private const val EVENT_RECURRENCE = "eventRecurrence"
        private const val EVENT_TIMING = "eventTiming"
        private const val EVENT_LOCATION_NAME = "locationName"

        fun addEventInfo(trackInput: Track, event: Event) {
            // The privacy flag is written as false for every event, whatever the Event holds.
            trackInput.addProperties(EVENT_PRIVATE, false)
            // A null recurring value is sent as false.
            trackInput.addProperties(EVENT_RECURRENCE, event.recurring ?: false)
            trackInput.addProperties(
                EVENT_TIMING,
                if (event.isAllDay) "ALL_DAY" else "STANDARD"
            )
            // This key is skipped when the location or its name is null.
            event.location?.name?.let {
                trackInput.addProperties(EVENT_LOCATION_NAME, it)
            }
        }
    }

}
