/*
 * Unlike StartBookmarksEvent, roomPk here is a non-null String.
 */
package com.dorralia.raftr.events.home

class StartMediaGalleryEvent(val roomPk: String, val roomImageUrl: String?, val isRoom: Boolean)
