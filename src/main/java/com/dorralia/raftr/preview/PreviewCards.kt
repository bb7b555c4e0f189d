/*
 * Fills the preview bindings for each kind of post. Each function reads its own part of the post
 * and hides images or text fields that are empty. Event and list titles fall back to the post's
 * title, and a list's image falls back to the post's first image.
 */
package com.dorralia.raftr.preview

import android.text.format.DateUtils
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ViewPreviewEventBinding
import com.dorralia.raftr.databinding.ViewPreviewListBinding
import com.dorralia.raftr.databinding.ViewPreviewPollBinding
import com.dorralia.raftr.databinding.ViewPreviewPostBinding
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

// Compact previews of a post by kind (event, list, poll, plain post), as shown in reposts and cards.

/** The event's picture, start, title and place; the viewer's [profile] is the one looking at it. */
fun setEventInfo(binding: ViewPreviewEventBinding, post: Post, profile: Profile) {
    val context = binding.root.context
    val event = post.event
    // Only the post's first image is used. If there is no image or its URL is empty, the view is
    // hidden.
    val image = post.images?.firstOrNull()?.url
    binding.eventImage.visibility = if (image.isNullOrEmpty()) View.GONE else View.VISIBLE
    loadUsingSharp(image, binding.eventImage, R.dimen.sharp_feed_raft_image, context)
    binding.eventTitle.text = event?.title ?: post.title
    // When there is no event or no start date, the date text is left empty.
    binding.eventDate.text = event?.startDate?.let {
        // All-day events are shown without a time of day.
        val flags = if (event.isAllDay) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
        else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME
        DateUtils.formatDateTime(context, it.time, flags)
    }
    // The place name is preferred, then the address. If there is neither, the line is hidden.
    val location = event?.location?.name ?: event?.location?.address
    binding.eventLocation.text = location
    binding.eventLocation.visibility = if (location.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/** The list's picture, title and number of items. */
fun setListInfo(binding: ViewPreviewListBinding, post: Post) {
    val context = binding.root.context
    val list = post.contentList
    // The list's own image comes first, then the post's first image.
    val image = list?.image?.url ?: post.images?.firstOrNull()?.url
    binding.listImage.visibility = if (image.isNullOrEmpty()) View.GONE else View.VISIBLE
    loadUsingSharp(image, binding.listImage, R.dimen.sharp_feed_raft_image, context)
    binding.listTitle.text = list?.title ?: post.title
    // A missing list or count is shown as 0 through the plural resource.
    val count = list?.itemCount ?: 0
    binding.listItemCount.text = context.resources.getQuantityString(R.plurals.items_count, count, count)
}

/** The poll's question and its number of votes. */
fun setPollInfo(binding: ViewPreviewPollBinding, post: Post) {
    val context = binding.root.context
    val poll = post.poll
    binding.pollQuestion.text = UIBuilder.getPollTitleAfterUrl(poll)
    // A missing poll or vote count is shown as 0 votes.
    val votes = poll?.voteCount ?: 0
    binding.pollVotesCount.text = context.resources.getQuantityString(R.plurals.votes_count, votes, votes)
}

/** The post's title, text and first picture. */
fun setPostInfo(binding: ViewPreviewPostBinding, post: Post) {
    val context = binding.root.context
    binding.postTitle.text = post.title
    // Title and text are each hidden when null or empty, so a post that has only a picture shows
    // just its image.
    binding.postTitle.visibility = if (post.title.isNullOrEmpty()) View.GONE else View.VISIBLE
    binding.postText.text = post.text
    binding.postText.visibility = if (post.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    val image = post.images?.firstOrNull()?.url
    binding.postImage.visibility = if (image.isNullOrEmpty()) View.GONE else View.VISIBLE
    loadUsingSharp(image, binding.postImage, R.dimen.sharp_feed_raft_image, context)
}
