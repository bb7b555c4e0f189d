/*
 * Lists the outcomes ChannelComposerViewModel sends to the composer screen, from creation, icon
 * upload and the tooltip check; being sealed lets the screen's `when` cover every case.
 */
package com.dorralia.raftr.channelComposer

import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Tooltip

sealed class ChannelComposerState {
    object OnIdle : ChannelComposerState()
    data class OnCreateChannelSuccess(val room: Room) : ChannelComposerState()
    data class OnCreateChannelFailed(val message: String) : ChannelComposerState()
    data class OnTooltipReceived(val tooltip: Tooltip) : ChannelComposerState()
    /**
     * Also sent when no tooltip is due, not only after one was seen.
     */
    object OnTooltipViewed : ChannelComposerState()
    object OnUploadImageFailed : ChannelComposerState()
}
