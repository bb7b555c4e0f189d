/*
 * Fills the event-card views for a chat message that carries an event post. It sets the timestamp
 * and event day, picks one cover treatment, sets the clickable title, shows or hides the location,
 * conference and ticketing rows, and then sets the interest state. Every optional view is set to
 * visible or gone on each call, so a recycled row doesn't keep the last message's state. The only
 * state it changes outside the views is the topic-color map passed in by the caller. The JvmName
 * makes the Java class name ChatReceivedEventViewHolderKt.
 */
@file:JvmName("ChatReceivedEventViewHolderKt")

package com.dorralia.raftr.chat

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.common.extensions.loadImage
import com.dorralia.raftr.databinding.ViewEventConferenceLinkBinding
import com.dorralia.raftr.databinding.ViewEventLocationBinding
import com.dorralia.raftr.databinding.ViewEventTicketingLinkBinding
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder

import java.text.SimpleDateFormat
import java.util.HashMap

fun setChatEventCardView(context: Context, chatMessage: MessageDetail, ownProfile: Profile,
                         backgroundColorHashMap: HashMap<Int, String>, eventTime: TextView, extraCount: TextView,
                         playIcon: ImageView, emoji: TextView, eventIcon: ImageView, eventImage: ImageView,
                         eventTitle: TextView, location: ViewEventLocationBinding, conference: ViewEventConferenceLinkBinding,
                         ticketing: ViewEventTicketingLinkBinding, eventInterestContainer: ImageView,
                         eventInterest: TextView, timestamp: TextView) {
    // The message must carry a post, or !! throws.
    val post = chatMessage.post!!
    val event = post.event
    // Null when topics is null or empty, which rules out the topic branch below.
    val firstTopic = if (post.topics != null && !post.topics.isEmpty()) post.topics[0] else null

    // Formats in 12-hour form with the default locale's AM/PM, e.g. a 14:05 time becomes "2:05
    // PM".
    timestamp.text = SimpleDateFormat("h:mm a").format(DataUtils.getTimestampDate(chatMessage.timestamp))

    UIBuilder.setUpFullEventDay(context, ownProfile.dateFormat, event, eventTime, true)
    // All four overlays start hidden, and the branch below turns on only the one it needs.
    extraCount.visibility = View.GONE
    playIcon.visibility = View.GONE
    emoji.visibility = View.GONE
    eventIcon.visibility = View.GONE

    // Order sets priority: images win over a video thumbnail, which wins over a topic. A post with
    // both images and a video shows the first image and no play icon.
    when {
        post.images != null && !post.images.isEmpty() -> {
            val imageUrl = post.images[0].url
            with(eventImage) {
                // Removes a tint that the topic or default branch may have left on this recycled
                // view.
                clearColorFilter()
                loadImage(imageUrl)
            }
            UIBuilder.setSaveImageListener(context, eventImage, imageUrl)

            if (post.images.size > 1) {
                extraCount.visibility = View.VISIBLE
                // With 3 images this shows "+2", the number not shown.
                extraCount.text = "+" + (post.images.size - 1)
            }
        }
        post.video?.thumbnail != null -> {
            playIcon.visibility = View.VISIBLE
            eventImage.clearColorFilter()
            eventImage.loadImage(post.video.thumbnail?.url)
        }
        firstTopic != null -> {
            emoji.visibility = View.VISIBLE
            // Each topic keeps the color it was first given
            var color = backgroundColorHashMap[firstTopic.pk]
            if (color == null) {
                // The first time a topic pk appears, a color is built from the event title and
                // stored, so later rows with that topic reuse it.
                backgroundColorHashMap[firstTopic.pk] = ColorHelper.getRandomSupportingColor(event.title)
                color = backgroundColorHashMap[firstTopic.pk]!!
            }
            ThemeUtils.setImageTintColor(eventImage, color)

            emoji.text = firstTopic.iconEmoji
        }
        else -> {
            // With no image, video or topic, the image gets the default background tint and the
            // generic event icon is shown.
            ThemeUtils.setImageTintColor(eventImage, ColorHelper.backgroundColor)
            eventIcon.visibility = View.VISIBLE
        }
    }

    // Both the image and the title open the post detail, with the pk converted to a string.
    eventImage.setOnClickListener { BusProvider.getInstance().post(OpenPostDetailEvent("" + post.pk)) }

    eventTitle.setOnClickListener { BusProvider.getInstance().post(OpenPostDetailEvent("" + post.pk)) }

    // The title is parsed as HTML in legacy mode, and a null title becomes empty text.
    val eventTitleText = Html.fromHtml(event.title.orEmpty(), Html.FROM_HTML_MODE_LEGACY)

    eventTitle.text = eventTitleText
    // Deferred with post so the ellipsis is worked out after layout, when the view's size is
    // known, with a limit of 3 lines.
    eventTitle.post { UIBuilder.setUpEllipsis(eventTitle, eventTitleText, 3) }

    val eventLocation = EntityUtils.getEventLocation(post)
    var locationName: String? = null
    // The location row appears only when a location exists and its name is non-empty.
    if (eventLocation != null && !TextUtils.isEmpty(eventLocation.name)) {
        locationName = eventLocation.name
    }
    if (!TextUtils.isEmpty(locationName)) {
        ThemeUtils.setTextCompoundDrawableAndColor(context, location.eventLocation, R.drawable.ic_locationpin_solid,
            ColorHelper.primaryColor)

        location.eventLocation.visibility = View.VISIBLE
        location.eventLocation.text = locationName
    } else {
        location.eventLocation.visibility = View.GONE
    }

    // The conference row appears only with a non-empty URL, and tapping it starts whatever
    // activity handles that URL intent.
    if (!TextUtils.isEmpty(event.videoConferenceUrl)) {
        ThemeUtils.setTextCompoundDrawableAndColor(context, conference.eventConferenceLink,
            R.drawable.ic_videoconference_solid, ColorHelper.primaryColor)

        conference.eventConferenceLink.setOnClickListener {
            context.startActivity(IntentUtils.getUrlIntent(event.videoConferenceUrl))
        }
        conference.eventConferenceLink.visibility = View.VISIBLE
    } else {
        conference.eventConferenceLink.visibility = View.GONE
    }

    // The ticketing row follows the same rule as the conference row, using the ticketing URL.
    if (!TextUtils.isEmpty(event.ticketingUrl)) {
        ThemeUtils.setTextCompoundDrawableAndColor(context, ticketing.eventTicketingLink, R.drawable.ic_ticket_solid,
            ColorHelper.primaryColor)

        ticketing.eventTicketingLink.setOnClickListener {
            context.startActivity(IntentUtils.getUrlIntent(event.ticketingUrl))
        }
        ticketing.eventTicketingLink.visibility = View.VISIBLE
    } else {
        ticketing.eventTicketingLink.visibility = View.GONE
    }

    // The interest view is set from both the post and the viewer's own profile.
    UIBuilder.setUpEventCardInterest(post, ownProfile, eventInterestContainer, eventInterest)
}
