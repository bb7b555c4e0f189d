/*
 * Marker with no fields; its type alone reports the tap.
 */
package com.dorralia.raftr.events.home

class DiscoverRaftsClickedEvent
