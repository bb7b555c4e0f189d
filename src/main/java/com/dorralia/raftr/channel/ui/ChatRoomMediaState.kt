/*
 * States of the channel media list: idle, a first page received and a later page received. The
 * media list may be null, and each page state says whether more pages follow.
 */
package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.activities.MessageDetail

sealed class ChatRoomMediaState {
    object OnIdle : ChatRoomMediaState()
    data class OnMediaReceived(val media: List<MessageDetail>?, val hasMore: Boolean) : ChatRoomMediaState()
    data class OnMediaNextPageReceived(val media: List<MessageDetail>?, val hasMore: Boolean) : ChatRoomMediaState()
}
