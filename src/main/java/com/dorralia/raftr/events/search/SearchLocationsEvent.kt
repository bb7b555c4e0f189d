package com.dorralia.raftr.events.search

/**
 * requestCode tells which location filter asks: 100 current city, 101 hometown, 102 raft
 * location, 103 event location.
 */
class SearchLocationsEvent(val requestCode: Int)
