/*
 * States of the channel files list: idle, a first page received and a later page received. Both
 * page states say whether more pages follow.
 */
package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.api.entities.Attachment

sealed class ChatRoomFilesState {
    object OnIdle : ChatRoomFilesState()
    data class OnFilesReceived(val media: List<Attachment>, val hasMore: Boolean) : ChatRoomFilesState()
    data class OnFilesNextPageReceived(val media: List<Attachment>, val hasMore: Boolean) : ChatRoomFilesState()
}
