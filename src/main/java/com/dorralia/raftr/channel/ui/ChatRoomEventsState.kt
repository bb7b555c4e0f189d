/*
 * States of the channel events list: idle, a first page received and a later page received. Both
 * page states say whether more pages follow.
 */
package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.activities.MessageDetail

sealed class ChatRoomEventsState {
    object OnIdle : ChatRoomEventsState()
    data class OnEventsReceived(val messages: List<MessageDetail>, val hasMore: Boolean) : ChatRoomEventsState()
    data class OnEventsNextPageReceived(val messages: List<MessageDetail>, val hasMore: Boolean) : ChatRoomEventsState()
}
