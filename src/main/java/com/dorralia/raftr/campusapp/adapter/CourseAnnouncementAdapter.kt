/*
 * Lists a course's announcements in the shared campus row: the title, then the date in US English
 * as a short month, a two-digit day and the year, whatever the device locale is.
 */
package com.dorralia.raftr.campusapp.adapter

import com.dorralia.raftr.campusapp.Announcement
import com.dorralia.raftr.databinding.ItemCampusRowBinding
import java.text.SimpleDateFormat
import java.util.Locale

class CourseAnnouncementAdapter(onItemClick: (Announcement) -> Unit) : CampusRowAdapter<Announcement>(onItemClick) {
    private val dateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)

    override fun bind(binding: ItemCampusRowBinding, item: Announcement) {
        binding.title.text = item.title
        binding.subtitle.text = item.date?.let { dateFormatter.format(it) }
    }
}
