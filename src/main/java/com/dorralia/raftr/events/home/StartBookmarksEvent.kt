/*
 * Carries a nullable String roomPk, a nullable image URL and an isRoom flag.
 */
package com.dorralia.raftr.events.home

class StartBookmarksEvent(val roomPk: String?, val roomImageUrl: String?, val isRoom: Boolean)
