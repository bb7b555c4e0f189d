/*
 * Carries a non-null List of Post that is read-only after construction.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Post

class FetchRaftRecentPostsSuccessEvent(val posts: List<Post>)
