package com.dorralia.raftr.events.eventscomponent

import com.dorralia.raftr.api.entities.Post

/**
 * Holds a non-null post; its location fields are not copied out.
 */
class EventLocationClickEvent(val post: Post)
