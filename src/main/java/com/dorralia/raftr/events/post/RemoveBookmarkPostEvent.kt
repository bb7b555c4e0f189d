/*
 * BookmarkPostEvent.pk builds this same string form from post.pk.toString().
 */
package com.dorralia.raftr.events.post

class RemoveBookmarkPostEvent(val pk: String)
