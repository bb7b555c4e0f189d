/*
 * Saves an edit to an existing group message. When new media is attached, that media is uploaded
 * first and the edit is then sent through editMessage. The result is posted to liveData either as
 * saved-edit and interaction statuses or as a default error, and the view model's imageIds and
 * editedMessage are reset at the end.
 */
package com.dorralia.raftr.viewmodel

import android.content.Context

import com.dorralia.raftr.R
import com.dorralia.raftr.activities.GroupMessage
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.GsonSelectableForceNull

import java.util.ArrayList
import java.util.Random

internal suspend fun GroupChatViewModel.sendEditedMessage(updatedMessage: MessageDetail, context: Context) {
    val imageIds = mutableListOf<Int?>()

    updatedMessage.images?.forEach {
        // Inserting at index 0 reverses the order; for example, images with pks 4 and 7 give [7,
        // 4].
        imageIds.add(0, it.pk)
    }

    // Without new media the edit is sent at once, and existing attachments are kept by pk.
    val sendResult = if (attachedMedia.isEmpty()) {
        editMessage(
            updatedMessage.pk,
            GroupMessage(
                text = updatedMessage.text,
                images = imageIds,
                quoted_message_id = GsonSelectableForceNull(quoteMessageId, true),
                video = GsonSelectableForceNull(updatedMessage.video?.pk, true),
                attachments = attachments.mapTo(ArrayList()) { it.pk }
            )
        )
    } else {
        editedMessage = updatedMessage

        val groupMessage = GroupMessage(
            text = editedMessage!!.text,
            images = imageIds,
            quoted_message_id = GsonSelectableForceNull(quoteMessageId, true),
            video = GsonSelectableForceNull(editedMessage!!.video?.pk, true)
        )

        groupMessage.attachedMedia = ArrayList()
        groupMessage.attachedMedia!!.addAll(attachedMedia)
        // The media moves to the queued message and the view model's pending list is emptied.
        attachedMedia.clear()

        val communication = Random().nextInt()

        localMessagesQueue[communication] = groupMessage

        // If the upload fails, no status is posted; only the edit state is reset.
        if (!uploadAttachedMedia(context, groupMessage, true)) {
            this.imageIds.clear()
            editedMessage = null
            return
        }
        editMessage(editedMessage!!.pk, groupMessage)
    }

    if (sendResult != null) {
        liveData.value = GroupChatStatus.SuccessEditSaved(sendResult)
        liveData.value = GroupChatStatus.SuccessMessageInteraction(room, user)
    } else {
        val defaultErrorMessage = resourceProvider.getString(R.string.oops_default_message)

        liveData.value = GroupChatStatus.Error(defaultErrorMessage)
    }

    this.imageIds.clear()
    editedMessage = null
}
