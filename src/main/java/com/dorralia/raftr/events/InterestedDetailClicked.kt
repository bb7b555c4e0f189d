package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post

/**
 * Holds a non-null post, with no view or binding attached.
 */
class InterestedDetailClicked(val post: Post)
