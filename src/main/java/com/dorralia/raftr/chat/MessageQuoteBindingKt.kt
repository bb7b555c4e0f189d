/*
 * Fills a quote view with the message that a chat message quotes: the author's picture and name,
 * marked-up text, media and attached files. The reply bar for the sender's side is shown. Media is
 * laid out by count: several images go to a list, while one image or a video thumbnail goes to a
 * single view. That single view is small beside text and larger without it. Every media view is
 * hidden first, and then only the one for the case at hand is shown.
 */
package com.dorralia.raftr.chat

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.adapters.MessageImagesAdapter
import com.dorralia.raftr.databinding.ViewMessageQuoteBinding
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Shows the message that [chatMessage] quotes: its author, text, media and files. A tap on the
 * quote, on its single picture or on its video hands the quoted message to the matching callback.
 */
fun ViewMessageQuoteBinding.setQuotedMessageLayout(
    chatMessage: MessageDetail,
    callbackQuotedMessageClick: (MessageDetail) -> Unit,
    callbackOpenImage: (MessageDetail) -> Unit,
    callbackOpenVideo: (MessageDetail) -> Unit
) {
    val context = root.context
    // With no quote, the view is left as it was, visibility included; the received-poll caller
    // hides it itself in that case.
    val quote = chatMessage.quoteMessage ?: return
    root.visibility = View.VISIBLE
    // Only one of the two bars shows: the sent bar for the user's own messages, the received bar
    // otherwise.
    replyBarReceived.visibility = if (chatMessage.isMine) View.GONE else View.VISIBLE
    replyBarSent.visibility = if (chatMessage.isMine) View.VISIBLE else View.GONE
    root.setOnClickListener { callbackQuotedMessageClick.invoke(quote) }

    loadUsingSharp(quote.author?.profileImage?.url, quoteUserImage, R.dimen.sharp_square_profile_size, context)
    quoteUserName.text = quote.author?.firstName
    // Blank text counts as no text, so a quote of only spaces hides the text view even though its
    // text is set.
    val hasText = !quote.text.isNullOrBlank()
    quoteMessage.text = UIBuilder.getMarkedSpanned(context, BusProvider.getInstance(), quote.text)
    quoteMessage.visibility = if (hasText) View.VISIBLE else View.GONE

    // Reset every media view, since the row may be recycled from another quote.
    quoteOnlyMediaThumbnail.visibility = View.GONE
    quoteOnlyMediaPlayIcon.visibility = View.GONE
    quoteSingleMediaContainer.visibility = View.GONE
    quotePlayIcon.visibility = View.GONE
    quoteMediaList.visibility = View.GONE

    val images = quote.images.orEmpty()
    val videoThumbnail = quote.video?.thumbnail?.url
    when {
        // With two or more images, only the list shows, and no open-image or open-video callback
        // is wired to it here.
        images.size > 1 -> {
            quoteMediaList.visibility = View.VISIBLE
            quoteMediaList.adapter = MessageImagesAdapter(context, images, true)
        }
        // This case covers one image, or a video thumbnail when there are no images. An image wins
        // when both exist, since isVideo is true only with an empty image list.
        images.size == 1 || videoThumbnail != null -> {
            val isVideo = images.isEmpty()
            val url = if (isVideo) videoThumbnail else images[0].url
            val open = { if (isVideo) callbackOpenVideo.invoke(quote) else callbackOpenImage.invoke(quote) }
            if (hasText) {
                // Beside text the media is a small thumbnail.
                quoteOnlyMediaThumbnail.visibility = View.VISIBLE
                quoteOnlyMediaPlayIcon.visibility = if (isVideo) View.VISIBLE else View.GONE
                loadUsingSharp(url, quoteOnlyMediaThumbnail, R.dimen.quote_image_width, R.dimen.quote_image_height, context)
                quoteOnlyMediaThumbnail.setOnClickListener { open() }
            } else {
                quoteSingleMediaContainer.visibility = View.VISIBLE
                quotePlayIcon.visibility = if (isVideo) View.VISIBLE else View.GONE
                loadUsingSharp(
                    url, quoteSingleMediaThumbnail, R.dimen.sharp_square_thumbnail_size,
                    R.dimen.sharp_quote_media_height, context
                )
                quoteSingleMediaContainer.setOnClickListener { open() }
            }
        }
    }

    val attachments = quote.attachments.orEmpty()
    replyAttachments.visibility = if (attachments.isEmpty()) View.GONE else View.VISIBLE
    // One file shows its name and several show a plural count. With none, the row is hidden and
    // replyFiles keeps whatever text it had.
    if (attachments.size == 1) {
        replyFiles.text = attachments[0].name
    } else if (attachments.size > 1) {
        replyFiles.text = context.resources.getQuantityString(R.plurals.file_count, attachments.size, attachments.size)
    }
    // The text block hides only when there is no text, no file and at most one image. For example,
    // a quote of just a video hides it, while a quote of two images keeps it.
    quoteMessageContainer.visibility =
        if (!hasText && attachments.isEmpty() && images.size <= 1) View.GONE else View.VISIBLE
}
