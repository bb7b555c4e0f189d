package com.dorralia.raftr.events.bookmarks

/**
 * Marker class with no fields; it carries no page information.
 */
class LoadMoreBookmarks
