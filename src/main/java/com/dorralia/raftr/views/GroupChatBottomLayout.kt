package com.dorralia.raftr.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import butterknife.ButterKnife
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.events.messages.SelectChooseGifForMessageEvent
import com.dorralia.raftr.events.messages.SelectMediaFromGalleryEvent
import com.dorralia.raftr.events.messages.SelectTakePhotoForMessageEvent
import com.dorralia.raftr.utils.BusProvider

/**
 * The bar under a chat: its buttons (laid out by the including layout, with the chat_* ids) pick
 * media, a GIF or a photo for [room] through the bus, and sending or cancelling an edit or reply
 * goes to the screen's callbacks. The add button shows or hides the media buttons.
 */
class GroupChatBottomLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    var room: Room? = null
    var callbackSend: (() -> Unit)? = null
    var callbackCancelEdit: (() -> Unit)? = null
    var callbackCancelReply: (() -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        ButterKnife.bind(this)
    }

    fun onSendMessage() {
        callbackSend?.invoke()
    }

    fun onCancelClicked() {
        callbackCancelEdit?.invoke()
    }

    fun onReplyCancelClicked() {
        callbackCancelReply?.invoke()
    }

    fun onInsertMedia() {
        BusProvider.getInstance().post(SelectMediaFromGalleryEvent(room, null))
    }

    fun onInsertGiphy() {
        BusProvider.getInstance().post(SelectChooseGifForMessageEvent(room, null))
    }

    fun onTakePhotoClicked() {
        BusProvider.getInstance().post(SelectTakePhotoForMessageEvent(room, null))
    }

    fun onAddClicked() {
        val mediaButtons = listOf(R.id.chat_add_media_button, R.id.chat_add_gif_button, R.id.chat_take_photo_button)
            .mapNotNull { findViewById<View>(it) }
        val show = mediaButtons.any { it.visibility != View.VISIBLE }
        mediaButtons.forEach { it.visibility = if (show) View.VISIBLE else View.GONE }
    }
}
