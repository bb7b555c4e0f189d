/*
 * Lists the results the channel info screen collects from RaftChannelViewModel's info flow: the
 * section loads (recent media, last poll, last event, files, bookmarks), the tooltip and
 * own-profile refresh, a patched raft, and the leave and delete outcomes. Each state is received
 * once, because the flow comes from a Channel.
 */
package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Tooltip

/**
 * The channel info sections and the leave/delete outcomes. Not sealed: screens handle a subset in
 * a `when` without `else`.
 */
abstract class RaftChannelInfoState {
    object Idle : RaftChannelInfoState()
    object OnLeaveChannelSuccess : RaftChannelInfoState()
    /**
     * Carries the room as captured before the delete call, so the screen can still name the
     * channel it removed.
     */
    data class OnDeleteChannelSuccess(val room: Room) : RaftChannelInfoState()
    data class HandlePatchRaftState(val raft: Raft) : RaftChannelInfoState()
    /**
     * Up to four media messages; an empty list is sent too.
     */
    data class OnRecentMediaReceived(val media: List<MessageDetail>) : RaftChannelInfoState()
    data class OnLastPollReceived(val poll: MessageDetail) : RaftChannelInfoState()
    data class OnLastEventReceived(val event: MessageDetail) : RaftChannelInfoState()
    /**
     * Sent only when at least one file came back.
     */
    data class OnRecentFilesReceived(val files: List<Attachment>) : RaftChannelInfoState()
    /**
     * True when the first one-item bookmarks page has an entry; false on an empty page or a 204.
     */
    data class OnBookmarksCheckReceived(val hasBookmarks: Boolean) : RaftChannelInfoState()
    data class OnChatSettingsTooltipReceived(val tooltip: Tooltip) : RaftChannelInfoState()
    /**
     * The own profile fetched again after a tooltip was marked viewed.
     */
    data class OnUpdatedProfile(val profile: Profile) : RaftChannelInfoState()
}
