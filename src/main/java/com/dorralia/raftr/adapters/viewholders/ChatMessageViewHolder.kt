/*
 * Looks up the views of a message row once. It keeps its own fields and fills the quote, reply and
 * attached-media fields declared by ChatMessagesAdapter.BaseMessageViewHolder, then lets the base
 * class set up the reply views. One holder type serves both the sent and the received layout, so
 * every field of its own is nullable and callers must check each one before use.
 */
package com.dorralia.raftr.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ChatMessagesAdapter

/**
 * A plain chat message row (chat_message_received_room / chat_message_sent_room). Each view is
 * optional, as the two layouts hold different sets.
 */
class ChatMessageViewHolder(itemView: View) : ChatMessagesAdapter.BaseMessageViewHolder(itemView) {
    /**
     * findViewById gives null for an id missing from the inflated layout, and these nullable types
     * accept that instead of throwing.
     */
    @JvmField var profileImage: ImageView? = itemView.findViewById(R.id.profile_image)
    @JvmField var profileName: TextView? = itemView.findViewById(R.id.profile_name)
    @JvmField var messageBodyContainer: View? = itemView.findViewById(R.id.message_body_container)
    @JvmField var mMessageBody: TextView? = itemView.findViewById(R.id.message_body)
    @JvmField var editedLabel: View? = itemView.findViewById(R.id.edited_label)
    @JvmField var imagesGrid: RecyclerView? = itemView.findViewById(R.id.images_grid)
    @JvmField var attachmentsList: RecyclerView? = itemView.findViewById(R.id.attachments_list)
    @JvmField var reactionsList: RecyclerView? = itemView.findViewById(R.id.reactions_list)
    @JvmField var timestamp: TextView? = itemView.findViewById(R.id.timestamp)
    @JvmField var bookmarkImage: ImageView? = itemView.findViewById(R.id.bookmark_image)
    @JvmField var seen: View? = itemView.findViewById(R.id.seen)

    init {
        // No generated view binder exists for these holders, so the base fields are looked up here.
        quoteContainer = itemView.findViewById<ConstraintLayout?>(R.id.quote)
        quoteMessage = itemView.findViewById(R.id.quote_message)
        quoteUserName = itemView.findViewById(R.id.quote_user_name)
        quoteUserImage = itemView.findViewById(R.id.quote_user_image)
        quoteSingleMediaContainer = itemView.findViewById(R.id.quote_single_media_container)
        quoteSingleMediaThumbnail = itemView.findViewById(R.id.quote_single_media_thumbnail)
        quotePlayIcon = itemView.findViewById(R.id.quote_play_icon)
        quoteMediaList = itemView.findViewById(R.id.quote_media_list)
        quoteOnlyMediaThumbnail = itemView.findViewById(R.id.quote_only_media_thumbnail)
        quoteOnlyMediaPlayIcon = itemView.findViewById(R.id.quote_only_media_play_icon)
        quoteMessageContainer = itemView.findViewById(R.id.quote_message_container)
        // Reply attachment and file views are stored in the quote fields, under reply_ ids.
        quoteAttachmentsView = itemView.findViewById(R.id.reply_attachments)
        quoteFiles = itemView.findViewById(R.id.reply_files)
        // Both reply bars are looked up; the inflated layout decides which of them, if any, is
        // found.
        replyBarReceived = itemView.findViewById(R.id.reply_bar_received)
        replyBarSent = itemView.findViewById(R.id.reply_bar_sent)
        // These are the media attached to the message itself, apart from quoted media.
        attachedMediaContainer = itemView.findViewById(R.id.attached_media_container)
        thumbnail = itemView.findViewById(R.id.thumbnail)
        thumbnailPlayIcon = itemView.findViewById(R.id.thumbnail_play_icon)
        // This call comes after every assignment above; if it ran earlier, it would run before
        // these fields are set.
        initReplyViews()
    }
}
