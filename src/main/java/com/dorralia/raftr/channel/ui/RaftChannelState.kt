/*
 * Lists the states the channel and conversation screens collect from RaftChannelViewModel's main
 * flow. Each one follows a backend call started by that view model; successes only, since errors
 * go through handleError. A state reaches one collector once, because the flow comes from a
 * Channel.
 */
package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult

/**
 * What the channel screens react to. Not sealed: each screen handles only its own states in a
 * `when` without `else`.
 */
abstract class RaftChannelState {
    object Idle : RaftChannelState()
    /**
     * Sent by getChannel after the view model has already stored the channel as its room.
     */
    data class OnChannelSuccess(val channel: Room) : RaftChannelState()
    /**
     * Sent by refreshChannel; room is updated before this is sent, just as for OnChannelSuccess.
     */
    data class OnChannelRefresh(val channel: Room) : RaftChannelState()
    /**
     * Carries no data; the screen reads RaftChannelViewModel.userProfile, which may be null after
     * a 204.
     */
    object OnProfileSuccess : RaftChannelState()
    /**
     * Only the first page, of up to 10 requests.
     */
    data class OnRequestsSuccess(val requests: PagedResult<ChatRoomRequest>) : RaftChannelState()
    object OnBlockUserSuccess : RaftChannelState()
    object OnHideConversationSuccess : RaftChannelState()
    /**
     * Used by both editChannel and editFreezeStatus.
     */
    object OnEditSuccess : RaftChannelState()
    data class OnShareShortUrlSuccess(val url: ShortUrlResult) : RaftChannelState()
    object OnMuteSuccess : RaftChannelState()
    object OnUnMuteSuccess : RaftChannelState()
    /**
     * A channel's notification preferences; an empty list on a 204.
     */
    data class OnPreferencesReceived(val preferences: List<NotificationsPreference>) : RaftChannelState()
    /**
     * A raft's notification preferences, kept apart so a screen can tell the two lists apart.
     */
    data class OnRaftPreferencesReceived(val preferences: List<NotificationsPreference>) : RaftChannelState()
    data class OnEditPreferenceSuccess(val preference: NotificationsPreference) : RaftChannelState()
    data class OnMembersSuccess(val members: List<Profile>) : RaftChannelState()
}
