package com.dorralia.raftr.events.raftsettings

import com.dorralia.raftr.api.entities.Raft

/**
 * Opens topic selection either for a raft being edited or for a topic pk picked before the raft
 * exists.
 */
class OpenRaftTopicAndCategoryEvent(val raft: Raft?, val topicPk: Int?) {

    constructor(raft: Raft?) : this(raft, null)

    constructor(topicPk: Int?) : this(null, topicPk)
}
