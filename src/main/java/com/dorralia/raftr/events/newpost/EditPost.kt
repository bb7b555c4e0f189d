/*
 * Carries the non-null Post to be edited.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Post

class EditPost(val post: Post)
