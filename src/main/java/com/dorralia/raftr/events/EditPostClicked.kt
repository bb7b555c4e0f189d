package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post

/**
 * raftPk is set when the edit starts from a raft's front page.
 */
class EditPostClicked(val post: Post, val raftPk: Int?)
