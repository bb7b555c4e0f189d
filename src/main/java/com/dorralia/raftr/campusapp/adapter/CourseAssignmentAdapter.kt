/*
 * Lists a course's assignments in the shared campus row: the name, the type, and the due date in
 * US English as a short month, a two-digit day and the year. A missing due date leaves the detail
 * line empty.
 */
package com.dorralia.raftr.campusapp.adapter

import com.dorralia.raftr.campusapp.Assignment
import com.dorralia.raftr.databinding.ItemCampusRowBinding
import java.text.SimpleDateFormat
import java.util.Locale

class CourseAssignmentAdapter(onItemClick: (Assignment) -> Unit) : CampusRowAdapter<Assignment>(onItemClick) {
    private val dateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)

    override fun bind(binding: ItemCampusRowBinding, item: Assignment) {
        binding.title.text = item.name
        binding.subtitle.text = item.type
        binding.detail.text = item.dueDate?.let { dateFormatter.format(it) }
    }
}
