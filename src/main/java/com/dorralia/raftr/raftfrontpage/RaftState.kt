/*
 * States shared by the raft front page screens. They cover raft and channel notification
 * preferences, channels the user leads, recent media and files, the last poll and event, whether
 * bookmarks exist, deletion, a topic change and a shortened share link.
 */
package com.dorralia.raftr.raftfrontpage

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult

sealed class RaftState {
    /**
     * Neither Idle nor OnHideKeyboard is emitted by RaftFrontPageViewModel.
     */
    object Idle : RaftState()
    object OnHideKeyboard : RaftState()
    data class OnChannelPreferencesReceived(val preferences: List<NotificationsPreference>) : RaftState()
    data class OnRaftPreferencesReceived(val preferences: List<NotificationsPreference>) : RaftState()
    /**
     * Holds only the rooms where the user's rank is LEADER.
     */
    data class OnLeaderRoomsReceived(val rooms: List<Room>) : RaftState()
    data class OnRecentMediaReceived(val media: List<MessageDetail>) : RaftState()
    data class OnLastPollReceived(val poll: MessageDetail) : RaftState()
    data class OnLastEventReceived(val event: MessageDetail) : RaftState()
    data class OnRecentFilesReceived(val files: List<Attachment>) : RaftState()
    data class OnBookmarksCheckReceived(val hasBookmarks: Boolean) : RaftState()
    object OnRaftDeleted : RaftState()
    data class OnRaftTopicUpdated(val raft: Raft) : RaftState()
    data class OnShareShortUrlSuccess(val url: ShortUrlResult) : RaftState()
}
