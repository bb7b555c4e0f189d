/*
 * Shows each Course in the shared campus row: name as title, short name as subtitle and teacher as
 * detail. Taps go to the callback handed to CampusRowAdapter.
 */
package com.dorralia.raftr.campusapp.adapter

import com.dorralia.raftr.campusapp.Course
import com.dorralia.raftr.databinding.ItemCampusRowBinding

class CoursesAdapter(onItemClick: (Course) -> Unit) : CampusRowAdapter<Course>(onItemClick) {
    override fun bind(binding: ItemCampusRowBinding, item: Course) {
        binding.title.text = item.name
        binding.subtitle.text = item.shortName
        binding.detail.text = item.teacher
    }
}
