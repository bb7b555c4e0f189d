/*
 * States of the channel polls list: idle, a first page and a later page received with whether more
 * follow, and one poll message for a voted option.
 */
package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.activities.MessageDetail

sealed class ChatRoomPollsState {
    object OnIdle : ChatRoomPollsState()
    data class OnPollsReceived(val messages: List<MessageDetail>, val hasMore: Boolean) : ChatRoomPollsState()
    data class OnPollsNextPageReceived(val messages: List<MessageDetail>, val hasMore: Boolean) : ChatRoomPollsState()
    data class OnPollOptionVoted(val message: MessageDetail) : ChatRoomPollsState()
}
