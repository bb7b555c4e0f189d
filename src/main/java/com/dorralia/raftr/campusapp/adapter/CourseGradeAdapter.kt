/*
 * Lists a course's grades in the shared campus row, with the item name as the title and its score,
 * kept as text, as the subtitle.
 */
package com.dorralia.raftr.campusapp.adapter

import com.dorralia.raftr.campusapp.Grade
import com.dorralia.raftr.databinding.ItemCampusRowBinding

class CourseGradeAdapter(onItemClick: (Grade) -> Unit) : CampusRowAdapter<Grade>(onItemClick) {
    override fun bind(binding: ItemCampusRowBinding, item: Grade) {
        binding.title.text = item.name
        binding.subtitle.text = item.score
    }
}
