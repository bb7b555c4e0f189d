package com.dorralia.raftr.activities

import android.net.Uri
import com.dorralia.raftr.api.GsonSelectableForceNull
import com.google.gson.annotations.SerializedName

/**
 * A chat message to send or an edit to send: to a user ([messageId], a direct message) or to a
 * channel ([groupId]). Media picked on the device waits in [attachedMedia] until uploaded.
 */
data class GroupMessage(
    @SerializedName("recipient_id") val messageId: Int? = null,
    @SerializedName("chatroom_id") val groupId: Int? = null,
    val description: String? = null,
    val text: String? = null,
    val images: List<Int?>? = null,
    @SerializedName("quoted_message_id") val quoted_message_id: GsonSelectableForceNull<Int>? = null,
    val video: GsonSelectableForceNull<Int>? = null,
    val attachments: List<Int>? = null,
) {
    @Transient
    var attachedMedia: ArrayList<Pair<Uri, Boolean>>? = null
}
