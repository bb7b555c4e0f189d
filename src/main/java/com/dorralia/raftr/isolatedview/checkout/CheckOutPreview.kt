package com.dorralia.raftr.isolatedview.checkout

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ViewCheckOutEventPreviewBinding
import com.dorralia.raftr.utils.loadUsingSharp

// The event and attendee shown at the top of the check-out sheets, in both call forms.

/** The event's first picture; the view is hidden when the event has none. */
fun ViewCheckOutEventPreviewBinding.setUpEventImage(post: Post) {
    val image = post.images?.firstOrNull()?.url
    eventImage.visibility = if (image.isNullOrEmpty()) View.GONE else View.VISIBLE
    loadUsingSharp(image, eventImage, R.dimen.sharp_feed_raft_image, root.context)
}

@JvmName("setUpEventImageOf")
fun setUpEventImage(binding: ViewCheckOutEventPreviewBinding, post: Post) = binding.setUpEventImage(post)

/** The event's title, start and place, as [profile] sees them. */
fun ViewCheckOutEventPreviewBinding.setUpEventInfo(profile: Profile, post: Post) {
    val event = post.event
    eventTitle.text = event?.title ?: post.title
    eventDate.text = event?.startDate?.let {
        val flags = if (event.isAllDay) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
        else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME
        DateUtils.formatDateTime(root.context, it.time, flags)
    }
    val location = event?.location?.name ?: event?.location?.address
    eventLocation.text = location
    eventLocation.visibility = if (location.isNullOrEmpty()) View.GONE else View.VISIBLE
}

@JvmName("setUpEventInfoOf")
fun setUpEventInfo(binding: ViewCheckOutEventPreviewBinding, profile: Profile, post: Post) =
    binding.setUpEventInfo(profile, post)

/** The attendee's name and round picture. */
fun Profile.setUpUserInfo(userName: TextView, userImage: ImageView, context: Context) {
    userName.text = name
    loadUsingSharp(profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
}

@JvmName("setUpUserInfoOf")
fun setUpUserInfo(profile: Profile, userName: TextView, userImage: ImageView, context: Context) =
    profile.setUpUserInfo(userName, userImage, context)
