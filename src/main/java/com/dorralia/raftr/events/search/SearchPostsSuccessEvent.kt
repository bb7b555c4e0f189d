/*
 * Carries a List of Post that may be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Post

class SearchPostsSuccessEvent(val posts: List<Post>?)
