/*
 * Carries the non-null Post whose comments are to open.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Post

class OpenCommentView(val post: Post)
