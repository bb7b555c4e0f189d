package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult

/**
 * Carries the short url with what was shared: a raft, a room or a post. Only that one is set;
 * the handler picks it by its share mode.
 */
class ShortUrlSuccessEvent(val shortUrlResult: ShortUrlResult) {

    lateinit var raft: Raft
    lateinit var room: Room
    lateinit var post: Post

    constructor(shortUrlResult: ShortUrlResult, raft: Raft?) : this(shortUrlResult) {
        if (raft != null) this.raft = raft
    }

    constructor(shortUrlResult: ShortUrlResult, room: Room) : this(shortUrlResult) {
        this.room = room
    }

    constructor(shortUrlResult: ShortUrlResult, post: Post) : this(shortUrlResult) {
        this.post = post
    }
}
