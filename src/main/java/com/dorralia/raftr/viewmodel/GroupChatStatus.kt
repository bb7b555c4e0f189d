package com.dorralia.raftr.viewmodel

import android.net.Uri
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room

/** What the group chat screen is told by its view model. */
sealed class GroupChatStatus {
    /** An edited message was saved; [message] is the server's copy. */
    data class SuccessEditSaved(val message: MessageDetail) : GroupChatStatus()

    /** The user interacted with [room] (as [user]), so the room's lists may show it. */
    data class SuccessMessageInteraction(val room: Room?, val user: Profile?) : GroupChatStatus()

    /** Picked media that must be cropped before it is attached. */
    data class CropImage(val uri: Uri) : GroupChatStatus()

    /** The media waiting to be sent changed. */
    data class MediaSelected(val media: List<Pair<Uri, Boolean>>) : GroupChatStatus()

    data class Error(val message: String) : GroupChatStatus()
}
