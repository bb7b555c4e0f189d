/*
 * Poll and text are required, while the android Uri media and the raft may each be null.
 */
package com.dorralia.raftr.events.posts

import android.net.Uri
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Raft

class CreateCustomOptionEvent(
    val poll: Poll,
    val text: String,
    val media: Uri?,
    val raft: Raft?,
)
