/*
 * Fills a RecyclerView row from a Post and its event. bind sets the texts, visibilities, image and
 * selected state, then wires row and button taps to the two callbacks given at construction.
 */
package com.dorralia.raftr.eventsfeed

import android.text.format.DateFormat
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.databinding.ItemMyScheduleEventBinding
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * One event of the user's schedule: time, title, place and the interested toggle. The first
 * event of a day also shows the day's name and number.
 */
class MyScheduleEventViewHolder(
    private val binding: ItemMyScheduleEventBinding,
    private val isDayHeader: Boolean,
    private val onEventClicked: (Post) -> Unit,
    private val onInterestedClicked: (Post) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(post: Post) {
        val event = post.event
        val context = binding.root.context
        // INVISIBLE keeps the header's space in the layout, unlike GONE.
        binding.dayHeader.visibility = if (isDayHeader) View.VISIBLE else View.INVISIBLE
        event?.startDate?.let { start ->
            binding.dayName.text = DateFormat.format("EEE", start)
            binding.dayNumber.text = DateFormat.format("d", start)
            // All-day events show a fixed string; others use the device's 12/24-hour time format.
            binding.eventTime.text = if (event.isAllDay) context.getString(R.string.all_day)
            else DateFormat.getTimeFormat(context).format(start)
        }
        // Falls back to the post's own title when there is no event or no event title.
        binding.eventTitle.text = event?.title ?: post.title
        binding.eventLocation.text = event?.location?.name
        binding.eventLocation.visibility = if (event?.location?.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Only the first image is used; a null or empty list or a null url hides the view.
        val image = post.images?.firstOrNull()?.url
        binding.eventImage.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) loadUsingSharp(image, binding.eventImage, R.dimen.sharp_square_thumbnail_size, context)
        // Only a true isMyInterest selects the button; a null interest counts as not selected.
        binding.interestedButton.isSelected = post.interest?.isMyInterest == true
        binding.eventContainer.setOnClickListener { onEventClicked(post) }
        binding.interestedButton.setOnClickListener { onInterestedClicked(post) }
    }
}
