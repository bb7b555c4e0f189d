/*
 * Carries the whole PagedResult of posts, not just its list.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Post

class GetYoursPostsSuccessEvent(val response: PagedResult<Post>)
