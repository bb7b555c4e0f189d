/*
 * Carries the non-null Post to export.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Post

class ExportEventToCalendarEvent(val post: Post)
