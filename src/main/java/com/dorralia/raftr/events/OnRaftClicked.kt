package com.dorralia.raftr.events

import com.dorralia.raftr.utils.NotificationMatcher

/**
 * The flags and the notification type are passed on to the raft front page.
 */
class OnRaftClicked(
    raftPk: Int?,
    val isShowPosts: Boolean = false,
    val isShowEvents: Boolean = false,
    val notificationType: NotificationMatcher.Type? = null
) {

    val raftPk: Int = raftPk!!
}
