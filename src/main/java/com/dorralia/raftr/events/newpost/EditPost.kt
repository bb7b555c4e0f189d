package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.events.EditPostClicked

/** An edit started outside a raft's front page; MainActivity takes it as an [EditPostClicked]. */
class EditPost(post: Post) : EditPostClicked(post, null)
